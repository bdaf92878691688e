/*
 * Shows the app's startup dialogs in sequence. StartupCheckManager first asks the server for an
 * app update. If none is offered, if the update dialog is put off or dismissed, or if the update
 * request fails, it calls checkActivity to ask for an activity popup. Which dialog is visible is
 * held in remembered state inside StartupCheckManager, and each dialog only reports user choices
 * back through callbacks. The activity's display_type picks VipGiftDialog or
 * RechargeActivityDialog. Both keep a "no show today" checkbox state and pass it, with
 * onNoShowToday, to NoShowTodayDisposable when their effect starts. Server calls that only record
 * a choice run fire-and-forget, and their errors are swallowed.
 */
package com.syrilia.chat

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.AppUpdateInfo
import com.syrilia.chat.data.RechargeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accent colors declared internal so that other files in the same module can use them.
 */
internal val AccentOrange = Color(0xFFFF9800)
internal val AccentRed = Color(0xFFFF5252)

@Composable
fun AppUpdateDialog(
    updateInfo: AppUpdateInfo,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onDismiss: () -> Unit
) {
    // This one flag drives three things: the dismiss request is ignored, back press and outside
    // clicks are turned off, and the "later" button is hidden. A forced update therefore leaves
    // only the update button as a way out.
    val isForce = updateInfo.is_force
    Dialog(
        onDismissRequest = { if (!isForce) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !isForce,
            dismissOnClickOutside = !isForce
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(
                    text = "发现新版本",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = updateInfo.version_name,
                    fontSize = 14.sp,
                    color = Color(0xFF999999)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // content is a list of lines. For example, two entries render as two lines, and an
                // empty list renders an empty text.
                Text(
                    text = updateInfo.content.joinToString("\n"),
                    fontSize = 14.sp,
                    color = Color(0xFF666666),
                    lineHeight = 22.sp
                )
                Spacer(modifier = Modifier.height(24.dp))
                Button(
                    onClick = onUpdate,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("立即更新")
                }
                if (!isForce) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = onLater,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F0F0)),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("下次再说")
                    }
                }
            }
        }
    }
}

@Composable
fun RechargeActivityDialog(
    activity: RechargeActivity,
    onAction: () -> Unit,
    onNoShowToday: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts unchecked each time this dialog enters composition. Ticking the box only changes this
    // state. Nothing in this function calls onNoShowToday when the box changes; the state is only
    // read by the Checkbox and NoShowTodayDisposable.
    val noShowTodayChecked = remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("关闭", fontSize = 12.sp, color = Color(0xFF999999))
                }
                Text(
                    text = activity.title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333),
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))

                // The banner and its spacer appear only when banner_url has at least one
                // non-whitespace character, so a blank URL leaves the title directly above the
                // checkbox row.
                if (activity.banner_url.isNotBlank()) {
                    // Fit scaling inside a 180 to 280 dp height range keeps the whole image
                    // visible. A very tall image is shrunk to at most 280 dp high.
                    coil.compose.AsyncImage(
                        model = activity.banner_url,
                        contentDescription = "活动图片",
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 180.dp, max = 280.dp)
                            .clip(RoundedCornerShape(10.dp))
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = noShowTodayChecked.value,
                        onCheckedChange = { noShowTodayChecked.value = it }
                    )
                    Text(
                        text = "今日不再弹出该活动",
                        fontSize = 12.sp,
                        color = Color(0xFF999999)
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                Button(
                    onClick = onAction,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("立即前往")
                }
            }
        }
    }
    // Keyed on Unit, the effect starts once when the dialog enters composition and keeps the
    // onNoShowToday captured at that moment. Later recompositions that pass a new lambda do not
    // restart it. The state object itself is passed, not its value, so NoShowTodayDisposable can
    // read the checkbox as it stands when it acts rather than as it stood at setup.
    DisposableEffect(Unit) { NoShowTodayDisposable(onNoShowToday, noShowTodayChecked) }
}

@Composable
fun VipGiftDialog(
    activity: RechargeActivity,
    onClaim: () -> Unit,
    onNoShowToday: () -> Unit,
    onDismiss: () -> Unit
) {
    val noShowTodayChecked = remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            // The same checkbox state object goes to the content and to NoShowTodayDisposable
            // below, so both see one value.
            VipGiftDialogContent(activity, noShowTodayChecked, onClaim, onDismiss)
        }
    }
    // Same once-per-entry effect as in RechargeActivityDialog, sharing the checkbox state that
    // VipGiftDialogContent receives.
    DisposableEffect(Unit) { NoShowTodayDisposable(onNoShowToday, noShowTodayChecked) }
}

@Composable
fun StartupCheckManager(
    api: ApiService,
    currentVersionCode: Int,
    onUpdateChecked: () -> Unit = {}
) {
    // Coroutines launched from this scope are cancelled when StartupCheckManager leaves
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 更新弹窗状态
    var showUpdateDialog by remember { mutableStateOf(false) }
    // Each dialog renders only when its flag is true and its info is non-null, so a flag set
    // without info shows nothing.
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }

    // 活动弹窗状态
    var showActivityDialog by remember { mutableStateOf(false) }
    var activityInfo by remember { mutableStateOf<RechargeActivity?>(null) }

    // 启动时检查更新
    LaunchedEffect(Unit) {
        // Runs once when this composable enters composition. Code 0 with has_update leads to the
        // update dialog. Code 0 without an update leads to the activity check. A non-zero code or
        // null data shows neither dialog. Both the try and the catch branch end by calling
        // onUpdateChecked, and this happens before the user has answered any dialog.
        try {
            val updateResp = api.checkUpdate(
                mapOf("platform" to "android", "version_code" to currentVersionCode)
            )
            if (updateResp.code == 0 && updateResp.data != null) {
                if (updateResp.data.has_update) {
                    updateInfo = updateResp.data
                    showUpdateDialog = true
                } else {
                    // 没有更新，检查活动弹窗
                    checkActivity(api) { activity ->
                        activityInfo = activity
                        showActivityDialog = true
                    }
                }
            }
            onUpdateChecked()
        } catch (e: Exception) {
            // 更新检查失败，继续检查活动
            checkActivity(api) { activity ->
                activityInfo = activity
                showActivityDialog = true
            }
            onUpdateChecked()
        }
    }

    // 更新弹窗
    if (showUpdateDialog && updateInfo != null) {
        // Only onLater and onDismiss go on to checkActivity. onUpdate does not, so choosing to
        // update never requests an activity popup.
        AppUpdateDialog(
            updateInfo = updateInfo!!,
            onUpdate = {
                val uri = Uri.parse(updateInfo!!.download_url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                // 记录更新操作
                scope.launch {
                    // Recording the choice runs after startActivity has already been called, and
                    // any failure is dropped, so the dialog behaves the same whether or not the
                    // record reaches the server.
                    try {
                        api.recordUpdateAction(
                            mapOf("version_name" to updateInfo!!.version_name, "action" to "update")
                        )
                    } catch (_: Exception) {}
                }
                // A forced update keeps its dialog: updating is the only way on.
                if (!updateInfo!!.is_force) showUpdateDialog = false
            },
            onLater = {
                scope.launch {
                    try {
                        api.recordUpdateAction(
                            mapOf("version_name" to updateInfo!!.version_name, "action" to "later")
                        )
                    } catch (_: Exception) {}
                }
                showUpdateDialog = false
                checkActivity(api) { activity ->
                    activityInfo = activity
                    // "Later" does three things: it records the choice, closes the update dialog,
                    // and then asks for an activity popup. Any popup appears only once that
                    // request succeeds.
                    showActivityDialog = true
                }
            },
            onDismiss = {
                showUpdateDialog = false
                checkActivity(api) { activity ->
                    activityInfo = activity
                    showActivityDialog = true
                }
            }
        )
    }

    // 活动弹窗
    if (showActivityDialog && activityInfo != null) {
        // Only the exact value "vip_gift" selects VipGiftDialog. Any other display_type, including
        // an unknown one, falls through to RechargeActivityDialog.
        when (activityInfo!!.display_type) {
            "vip_gift" -> VipGiftDialog(
                activity = activityInfo!!,
                onClaim = {
                    // 点击"立即领取" → 激活 VIP（在主线程上：结果以 Toast 显示）
                    scope.launch(Dispatchers.Main) {
                        try {
                            // showActivityDialog is cleared right after this coroutine is
                            // launched, before the claim returns. The dialog therefore closes at
                            // once, and the toast appears later.
                            val r = api.claimVipGift(mapOf("activity_id" to activityInfo!!.activity_id))
                            // The server's answer is shown: its message on success, its msg on refusal.
                            Toast.makeText(context, if (r.code == 0) r.data?.get("msg")?.toString() ?: "VIP会员已激活！" else r.msg, Toast.LENGTH_SHORT).show()
                            // The copy keeps every other field and only sets has_activity to
                            // false. activityInfo stays non-null, so whether the dialog shows
                            // still depends only on showActivityDialog.
                            activityInfo = activityInfo!!.copy(has_activity = false)
                        } catch (e: Exception) {
                            // Falls back to the fixed failure text when the exception carries no
                            // message.
                            Toast.makeText(context, e.message ?: "领取失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                    showActivityDialog = false
                },
                onNoShowToday = {
                    // 点击"今日不再弹出该活动" → 记录今日不再弹出
                    scope.launch {
                        try {
                            // Fire-and-forget. This callback does not close the dialog, and a
                            // failed request is not reported to the user.
                            api.setNoShowToday(mapOf("activity_id" to activityInfo!!.activity_id))
                        } catch (_: Exception) {}
                    }
                },
                onDismiss = {
                    // 点击背景、返回键等 → 仅关闭弹窗，不记录不再弹出
                    showActivityDialog = false
                }
            )
            else -> RechargeActivityDialog(
                activity = activityInfo!!,
                onAction = {
                    // 点击"立即前往" → 记录行为 + 跳转充值页
                    scope.launch {
                        try {
                            // The click is recorded in the background. Alongside that, this
                            // callback only shows a toast and closes the dialog.
                            api.recordActivityAction(mapOf("activity_id" to activityInfo!!.activity_id, "action" to "click"))
                        } catch (_: Exception) {}
                    }
                    Toast.makeText(context, "跳转到充值页面", Toast.LENGTH_SHORT).show()
                    showActivityDialog = false
                },
                onNoShowToday = {
                    // 点击"今日不再弹出该活动" → 仅记录不再弹出
                    scope.launch {
                        try {
                            // Same background record as the VIP branch, keyed by the activity_id
                            // of the activity currently held.
                            api.setNoShowToday(mapOf("activity_id" to activityInfo!!.activity_id))
                        } catch (_: Exception) {}
                    }
                },
                onDismiss = {
                    // 点击背景、返回键等 → 仅关闭弹窗
                    showActivityDialog = false
                }
            )
        }
    }
}

/**
 * Launches in a new CoroutineScope on the main dispatcher instead of the caller's scope, so
 * onActivity writes the caller's state from the main thread. onActivity is called at most once per
 * call, and only when the response has code 0, non-null data and has_activity true. Any other
 * response, or an exception, leaves the caller's state unchanged.
 */
private fun checkActivity(
    api: ApiService,
    onActivity: (RechargeActivity) -> Unit
) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val resp = api.checkActivityPopup()
            if (resp.code == 0 && resp.data != null && resp.data.has_activity) {
                onActivity(resp.data)
            }
        } catch (_: Exception) {}
    }
}
