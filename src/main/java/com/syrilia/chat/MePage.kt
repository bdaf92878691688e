package com.syrilia.chat

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.utils.ImageCropHelper
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Profile screen with its sub-pages. All state is held with remember, so it resets whenever MePage
 * leaves composition. The profile is fetched once on entry and again after edits, avatar uploads
 * and redemptions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MePage(api: ApiService, onLogout: () -> Unit) {
    // This scope belongs to MePage, so coroutines started from a sub-page keep running after the
    // screen switches back to MAIN.
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var me by remember { mutableStateOf<MeResp?>(null) }

    // dialogs
    var showPwd by remember { mutableStateOf(false) }
    var showAgreement by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }
    var showRedeemDialog by remember { mutableStateOf(false) }

    // Context for image processing
    val context = LocalContext.current

    // Avatar crop launcher
    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // A missing output URI is ignored: no upload starts, and neither loading nor err
                // changes.
                val croppedUri = ImageCropHelper.getOutputUri(result.data)
                croppedUri?.let { uri ->
                    scope.launch {
                        // Loading and err are set inside the coroutine. The finally block clears
                        // loading on every path, including the early return on a failed
                        // compression.
                        loading = true
                        err = null
                        try {
                            // Compress the cropped image
                            val compressedBytes = ImageCropHelper.compressImage(context, uri, 800, 800, 80)

                            // When compression gives null, the upload is skipped and the user sees
                            // this message.
                            if (compressedBytes == null) {
                                err = "图片压缩失败"
                                return@launch
                            }

                            // Create multipart request
                            val requestBody = compressedBytes.toRequestBody("image/jpeg".toMediaType())
                            // The bytes are always labelled image/jpeg under the field name
                            // "file".
                            val part = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)

                            // Upload
                            val response = api.uploadAvatar(part)
                            // A code of 0 means success for every api call on this page.
                            if (response.code == 0) {
                                // Refresh profile
                                try {
                                    // A failed refresh is reported separately, so the user can
                                    // tell the upload itself went through. A non-zero code here
                                    // keeps the old profile and shows no error.
                                    val meResp = api.me()
                                    if (meResp.code == 0) {
                                        me = meResp.data
                                    }
                                } catch (e: Exception) {
                                    err = "头像更新成功但刷新失败: ${e.message}"
                                }
                            } else {
                                // The server message is used when present, otherwise a generic
                                // upload failure.
                                err = response.msg ?: "头像上传失败"
                            }
                        } catch (e: Exception) {
                            err = "头像上传失败: ${e.message}"
                        } finally {
                            loading = false
                        }
                    }
                }
            }
            // Result code the crop activity reports on failure
            96 -> {
                // The crop error can be null, so a generic crop failure message is the fallback.
                val cropError = ImageCropHelper.getError(result.data)
                err = cropError?.message ?: "图片裁剪失败"
            }
        }
    }

    // Avatar picker + crop (with 1:1 aspect ratio)
    val pickAvatar = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // The crop is fixed to a 1:1 ratio and at most 800x800. This matches the 800x800 bound
            // given to compressImage, so compression there mostly applies quality 80.
            val cropIntent = ImageCropHelper.startCrop(context, uri, 1f, 1f, 800, 800)
            // The crop result arrives in cropLauncher, which must be declared above this launcher
            // because this callback refers to it.
            cropLauncher.launch(cropIntent)
        }
    }

    // Clears err first so a stale message does not survive a reload. On a non-zero code or null
    // data, the previous profile stays and err becomes r.msg. If that message is null, no error
    // card is shown.
    suspend fun load() {
        loading = true; err = null
        runCatching {
            val r = api.me()
            if (r.code == 0 && r.data != null) me = r.data
            else err = r.msg
        }
            .onFailure { err = it.message }
        // Runs after both success and failure, because runCatching absorbs any exception.
        loading = false
    }
    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    if (showPwd) {
        ChangePasswordDialog(
            onDismiss = { showPwd = false },
            onConfirm = { old, new ->
                scope.launch {
                    // An exception turns into null here, so both a thrown call and a null response
                    // show the generic failure. The dialog closes only when the code is 0.
                    val ok = runCatching { api.changePwd(mapOf("old_password" to old, "new_password" to new)) }.getOrNull()
                    if (ok?.code == 0) { showPwd = false } else { err = ok?.msg ?: "修改失败" }
                }
            }
        )
    }

    if (showRedeemDialog) {
        RedeemDialog(
            api,
            onDismiss = { showRedeemDialog = false },
            onSuccess = { scope.launch { load() } }
        )
    }

    // 当前显示的页面
    var screen by remember { mutableStateOf(Screen.MAIN) }

    // Sub-pages are switched by this state rather than a back stack. Every back action returns to
    // MAIN, even from pages opened from SETTINGS.
    when (screen) {
        Screen.MAIN -> Scaffold(
            content = { inner ->
                Column(
                    modifier = Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // During a reload the bar appears above the previous profile, which stays
                    // visible.
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    err?.let { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { Text(it) } }

                    // me is a delegated var, so it is copied into a local val to allow the null
                    // check to smart-cast.
                    val u = me
                    if (u != null) {
                        // Spots Card
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.elevatedCardElevation(4.dp)
                        ) {
                            SpotsCard(me = u) {
                                screen = Screen.EDIT_PROFILE
                            }
                        }
                        // 常用功能
                        Text("常用功能", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.elevatedCardElevation(2.dp)
                        ) {
                            ProfileGrid()
                        }

                        // VIP与服务
                        Text("VIP与服务", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.elevatedCardElevation(2.dp)
                        ) {
                            ServiceGrid(me = u, onVipCenter = { screen = Screen.VIP_CENTER })
                        }

                        // 设置与帮助
                        Text("设置与帮助", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.elevatedCardElevation(2.dp)
                        ) {
                            HelpSettingsGrid(
                                onSettings = { screen = Screen.SETTINGS },
                                onRedeem = { showRedeemDialog = true },
                                onAgreement = { showAgreement = true },
                                onSupport = { showSupport = true }
                            )
                        }

                        Spacer(Modifier.height(6.dp))
                    } else if (!loading) {
                        // Shown only once loading has finished with no profile, for example after
                        // a failed first load.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("未登录") }
                    }
                }
            }
        )
        Screen.EDIT_PROFILE -> {
            // Same snapshot as on MAIN. The editor receives the profile as it was when this page
            // composed.
            val u = me
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = { screen = Screen.MAIN }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                        }
                    )
                },
                content = { inner ->
                    if (u == null) {
                        Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) { Text("未登录") }
                    } else {
                        Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                            // The screen switches back to MAIN at once, and the reload finishes in
                            // the page scope afterwards.
                            ProfileEditor(api = api, userData = u, onSaved = {
                                scope.launch { load() }
                                screen = Screen.MAIN
                            })
                        }
                    }
                }
            )
        }
        Screen.SETTINGS -> Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { screen = Screen.MAIN }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    }
                )
            },
            content = { inner ->
                Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text("账号管理", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                    ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(4.dp), shape = MaterialTheme.shapes.large) {
                        AccountManageGrid(
                            onEditProfile = { screen = Screen.EDIT_PROFILE },
                            onChangeAvatar = { pickAvatar.launch("image/*") },
                            onChangePassword = { showPwd = true }
                        )
                    }
                    Text("应用设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                    ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(4.dp), shape = MaterialTheme.shapes.large) {
                        AppSettingsGrid(onNotifications = { screen = Screen.NOTIFICATION_SETTINGS }, onClearCache = { })
                    }
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = onLogout, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)) { Text("退出登录") }
                }
            }
        )
        Screen.VIP_CENTER -> Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { screen = Screen.MAIN }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    }
                )
            },
            content = { inner ->
                val u = me
                if (u == null) {
                    Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { Text("未登录") }
                } else {
                    Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(4.dp)) {
                            VipStatusCard(me = u, onUpgrade = { })
                        }
                        Text("VIP特权", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                        ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(2.dp)) { VipGrid() }
                        Text("选择套餐", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                        VipPackageCard(name = "月度VIP", price = "￥15", duration = "30天", discount = null) { }
                        VipPackageCard(name = "年度VIP", price = "￥128", duration = "365天", discount = "省52元") { }
                        VipPackageCard(name = "永久VIP", price = "￥388", duration = "终身", discount = "一次购买，终身享受") { }
                        // Null points count as 0, so this section is hidden unless the balance is
                        // positive.
                        if ((u.points ?: 0) > 0) {
                            Text("我的积分", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                            ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(2.dp)) { PointsRedeemGrid(me = u) }
                        }
                    }
                }
            }
        )
        Screen.NOTIFICATION_SETTINGS -> com.syrilia.chat.NotificationSettingsScreen(
            onBack = { screen = Screen.MAIN }
        )
    }

    // The dialog flags do not depend on screen, so these dialogs appear over whichever sub-page is
    // current.
    if (showSupport) {
        AlertDialog(onDismissRequest = { showSupport = false }, confirmButton = { TextButton(onClick = { showSupport = false }) { Text("关闭") } }, title = { Text("客户支持") }, text = { Text("功能将陆续开放，敬请期待。") })
    }
    if (showAgreement) {
        AlertDialog(onDismissRequest = { showAgreement = false }, confirmButton = { TextButton(onClick = { showAgreement = false }) { Text("关闭") } }, title = { Text("用户协议") }, text = { Text("用户协议与隐私政策功能建设中。") })
    }
}
