/*
 * Renders the account page as one composable that switches between sub-screens by a remembered
 * screen value, with the top-level profile loader and the small cards, dialogs and list rows it
 * draws. The loading flag, error text and profile are each held in a MutableState that every
 * screen reads, so progress and errors from any action show on MAIN and SETTINGS. The profile is
 * loaded once when the page enters composition and reloaded after an avatar upload, a redeem
 * success or a profile save. Avatar changes chain two launchers: the content picker hands its Uri
 * to the crop launcher, whose result is compressed, uploaded as multipart and followed by a
 * profile refresh. Dialog flags live in the page and are drawn after the screen switch, so an open
 * dialog sits over whichever screen is showing.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.core.app.NotificationManagerCompat
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.utils.ImageCropHelper
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The account page itself; it takes the API client for every request it makes and calls onLogout
 * without clearing any of its own state first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MePage(api: ApiService, onLogout: () -> Unit) {
    // Coroutines launched here are cancelled when MePage leaves composition, so an in-flight
    // upload or reload stops with the page.
    val scope = rememberCoroutineScope()
    // Each state is kept as its holder too, for the parts that take a MutableState.
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val errState = remember { mutableStateOf<String?>(null) }; var err by errState
    // A null profile means either not yet loaded or load failed; every screen but the notification
    // one checks it before drawing user data.
    val meState = remember { mutableStateOf<MeResp?>(null) }; var me by meState

    // dialogs
    val showPwdState = remember { mutableStateOf(false) }; var showPwd by showPwdState
    // The dialog flags are passed as holders to child composables, so a child can set one to true
    // and MePage draws the dialog.
    val showAgreementState = remember { mutableStateOf(false) }; var showAgreement by showAgreementState
    val showSupportState = remember { mutableStateOf(false) }; var showSupport by showSupportState
    val showRedeemState = remember { mutableStateOf(false) }; var showRedeemDialog by showRedeemState

    // Context for image processing
    val context = LocalContext.current

    // Avatar crop launcher
    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when (result.resultCode) {
            // Any other result code, such as a cancelled crop, matches no branch and leaves
            // loading, err and me untouched.
            Activity.RESULT_OK -> {
                val croppedUri = ImageCropHelper.getOutputUri(result.data)
                // A RESULT_OK with no readable output Uri does nothing and shows no error.
                croppedUri?.let { uri ->
                    scope.launch {
                        // Set before any work so the bar appears at once, and err is cleared so an
                        // earlier failure does not linger beside a new attempt.
                        loading = true
                        err = null
                        try {
                            // Compress the cropped image
                            val compressedBytes = ImageCropHelper.compressImage(context, uri, 800, 800, 80)

                            // The early return still runs the finally block below, so loading goes
                            // back to false on this path too.
                            if (compressedBytes == null) {
                                err = "图片压缩失败"
                                return@launch
                            }

                            // Create multipart request
                            val requestBody = compressedBytes.toRequestBody("image/jpeg".toMediaType())
                            // The bytes are always labelled image/jpeg under the field name
                            // "avatar", the one the server reads.
                            val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestBody)

                            // Upload
                            val response = api.uploadAvatar(part)
                            // A code of 0 is the success value here, as in load, the password
                            // change and the profile refresh.
                            if (response.code == 0) {
                                // Refresh profile
                                try {
                                    // A refresh with a non-zero code is ignored, leaving the old
                                    // profile on screen with no message.
                                    val meResp = api.me()
                                    if (meResp.code == 0) {
                                        me = meResp.data
                                    }
                                } catch (e: Exception) {
                                    // Reached only when the upload itself succeeded, so the
                                    // message says the avatar changed but the view may be stale.
                                    err = "头像更新成功但刷新失败: ${e.message}"
                                }
                            } else {
                                // The server message is preferred; the fixed text is used only
                                // when msg is null.
                                err = response.msg ?: "头像上传失败"
                            }
                        } catch (e: Exception) {
                            // Catches failures from compression, the upload call or response
                            // handling; the user sees the exception message appended.
                            err = "头像上传失败: ${e.message}"
                        } finally {
                            // Runs on success, failure and the early return alike, so the progress
                            // bar never stays on after an attempt.
                            loading = false
                        }
                    }
                }
            }
            // Result code the crop activity reports on failure
            UCrop.RESULT_ERROR -> {
                // If the helper can read no error from the result data, the fixed crop-failure
                // text is shown.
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
            // Crops at a 1:1 ratio within 800 by 800, the same bounds then used by compressImage
            // above.
            val cropIntent = ImageCropHelper.startCrop(context, uri, 1f, 1f, 800, 800)
            // The crop launcher is declared first so this callback can refer to it; a cancelled
            // pick gives a null Uri and nothing starts.
            cropLauncher.launch(cropIntent)
        }
    }

    // The local overload binds the page's holders so callers just write load(); the four-argument
    // call inside resolves to the top-level load, not to itself.
    suspend fun load() = load(loadingState, errState, api, meState)
    // The Unit key runs this once per entry into composition; recompositions do not reload.
    LaunchedEffect(Unit) { load() }

    // The dialog's own fields start empty each time it opens, because its state is remembered only
    // while this branch is composed.
    if (showPwd) {
        ChangePasswordDialog(
            onDismiss = { showPwd = false },
            onConfirm = { old, new ->
                scope.launch {
                    // runCatching turns a thrown request into null, so both a network failure and
                    // a null server message fall back to the fixed failure text.
                    val ok = runCatching { api.changePassword(mapOf("old_password" to old, "new_password" to new)) }.getOrNull()
                    // Success closes the dialog silently; on failure it stays open and the message
                    // appears in the error card of the current screen.
                    if (ok?.code == 0) { showPwd = false } else { err = ok?.msg ?: "修改失败" }
                }
            }
        )
    }

    // onSuccess reloads the profile in the page's scope, so redeemed status shows without leaving
    // the page.
    if (showRedeemDialog) {
        RedeemDialog(
            api,
            onDismiss = { showRedeemDialog = false },
            onSuccess = { scope.launch { load() } }
        )
    }

    // 当前显示的页面
    val screenState = remember { mutableStateOf(Screen.MAIN) }; var screen by screenState

    // Each branch draws a whole Scaffold; only one screen is composed at a time, so each one's
    // scroll state starts fresh when it is entered.
    when (screen) {
        Screen.MAIN -> Scaffold(
            content = { inner ->
                Column(
                    modifier = Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Progress and error card sit above the content and stay visible together with
                    // it, not in place of it.
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    err?.let { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { Text(it) } }

                    // me is a delegated property and cannot be smart-cast, so it is copied into u
                    // for the null check.
                    val u = me
                    if (u != null) {
                        // Spots Card
                        ElevatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            elevation = CardDefaults.elevatedCardElevation(4.dp)
                        ) {
                            // SpotsCard gets the screen holder for its own navigation and a tap
                            // handler that opens the profile editor.
                            SpotsCard(me = u, screen = screenState) {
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
                            // HelpSettingsMenu returns a value that is invoked with this card's
                            // ColumnScope, and it receives the holders for the screen and three of
                            // the dialog flags.
                            HelpSettingsMenu(screenState, showRedeemState, showSupportState, showAgreementState)(this)
                        }

                        // A small gap after the last card, on top of the 12 dp spacing between
                        // items.
                        Spacer(Modifier.height(6.dp))
                    } else if (!loading) {
                        // Shown only when loading has finished with no profile, so after a failed
                        // load the error card and this placeholder appear together.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("未登录") }
                    }
                }
            }
        )
        Screen.EDIT_PROFILE -> {
            // The profile is read once for this branch, before the Scaffold builds its content.
            val u = me
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            MePageBackButton(screenState)
                        }
                    )
                },
                content = { inner ->
                    if (u == null) {
                        Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) { Text("未登录") }
                    } else {
                        Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                            // onSaved starts a reload and switches to MAIN at once without waiting
                            // for it, so MAIN shows the progress bar until the new profile
                            // arrives.
                            ProfileEditor(api = api, userData = u, onSaved = {
                                scope.launch { load() }
                                screen = Screen.MAIN
                            })
                        }
                    }
                }
            )
        }
        // Account actions launched from this screen report through the same loading and err states
        // as MAIN.
        Screen.SETTINGS -> Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        MePageBackButton(screenState)
                    }
                )
            },
            content = { inner ->
                Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Avatar uploads and password changes start here, so their progress and errors show here too.
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    err?.let { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { Text(it) } }
                    Text("账号管理", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                    ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(4.dp), shape = MaterialTheme.shapes.large) {
                        // MeColumnContent receives the avatar picker launcher and the password
                        // dialog flag, and is invoked with this card's ColumnScope.
                        MeColumnContent(screenState, pickAvatar, showPwdState)(this)
                    }
                    Text("应用设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                    ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(4.dp), shape = MaterialTheme.shapes.large) {
                        // The notifications row opens its own screen; the clear-cache handler does
                        // nothing.
                        AppSettingsGrid(onNotifications = { screen = Screen.NOTIFICATION_SETTINGS }, onClearCache = { })
                    }
                    Spacer(Modifier.height(8.dp))
                    // Logout is styled with the error colours and hands straight to the caller's
                    // callback.
                    Button(onClick = onLogout, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)) { Text("退出登录") }
                }
            }
        )
        // The VIP screen uses the same copy-then-check of me as the other screens that need a
        // profile.
        Screen.VIP_CENTER -> Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        MePageBackButton(screenState)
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
                            MePageVipContent(u)
                        }
                        Text("VIP特权", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                        ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(2.dp)) { VipGrid() }
                        Text("选择套餐", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                        // The three plans are fixed in code; only the permanent one passes
                        // isBestValue, so it alone gets the gold 2 dp border.
                        VipPlanItem(name = "月度VIP", price = "￥15", duration = "30天", priceSub = null, isBestValue = false) { }
                        VipPlanItem(name = "年度VIP", price = "￥128", duration = "365天", priceSub = "省52元", isBestValue = false) { }
                        VipPlanItem(name = "永久VIP", price = "￥388", duration = "终身", priceSub = "一次购买，终身享受", isBestValue = true) { }
                        // A null point count is treated as 0, so the points section appears only
                        // for a positive balance.
                        if ((u.points ?: 0) > 0) {
                            Text("我的积分", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
                            ElevatedCard(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.elevatedCardElevation(2.dp)) { MePagePointsContent(u)(this) }
                        }
                    }
                }
            }
        )
        // onBack always returns to MAIN, even though this screen is opened from SETTINGS.
        Screen.NOTIFICATION_SETTINGS -> com.syrilia.chat.NotificationSettingsScreen(
            onBack = { screen = Screen.MAIN }
        )
    }

    // Both info dialogs close on the button or on an outside dismiss, by clearing their flag.
    if (showSupport) {
        AlertDialog(onDismissRequest = { showSupport = false }, confirmButton = { TextButton(onClick = { showSupport = false }) { Text("关闭") } }, title = { Text("客户支持") }, text = { Text("功能将陆续开放，敬请期待。") })
    }
    if (showAgreement) {
        AlertDialog(onDismissRequest = { showAgreement = false }, confirmButton = { TextButton(onClick = { showAgreement = false }) { Text("关闭") } }, title = { Text("用户协议") }, text = { Text("用户协议与隐私政策功能建设中。") })
    }
}

// The Me page's profile load, for every part of the page that refreshes it. Clears err first so a stale message does not survive a reload. On a non-zero code or null
// data, the previous profile stays and err becomes r.msg. If that message is null, no error
// card is shown.
suspend fun load(loading: MutableState<Boolean>, err: MutableState<String?>, api: ApiService, me: MutableState<MeResp?>) {
    // Called from the first load, after redeeming and after a profile save, with the page's shared
    // holders.
    loading.value = true; err.value = null
    // runCatching keeps an exception from skipping the reset below, so loading always ends false.
    runCatching {
        val r = api.me()
        // Both a zero code and non-null data are needed; a success code with null data is treated
        // as an error.
        if (r.code == 0 && r.data != null) me.value = r.data
        else err.value = r.msg
    }
        .onFailure { err.value = it.message }
    loading.value = false
}

/** The header card; a tap opens the profile editor, its gear the settings. */
@Composable
private fun SpotsCard(me: MeResp, screen: MutableState<Screen>, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) { MePageCardContent(me, screen) }

/**
 * A fixed notice in the muted colour, with no actions.
 */
@Composable
private fun ProfileGrid() =
    Text("功能将陆续开放，敬请期待。", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * One row with a gold icon whose subtitle is getVipStatusText applied to the profile's vip_status,
 * so it changes after a reload.
 */
@Composable
private fun ServiceGrid(me: MeResp, onVipCenter: () -> Unit) =
    MeListItem("VIP中心", { Icon(Icons.Default.WorkspacePremium, null, tint = Color(0xFFFFD700)) }, onVipCenter, getVipStatusText(me.vip_status))

/**
 * Two rows split by a divider drawn in surfaceVariant at half alpha.
 */
@Composable
private fun AppSettingsGrid(onNotifications: () -> Unit, onClearCache: () -> Unit) = Column {
    MeListItem("消息通知", { Icon(Icons.Default.Notifications, null) }, onNotifications, "通知设置管理")
    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
    MeListItem("清除缓存", { Icon(Icons.Default.DeleteSweep, null) }, onClearCache, "清理本地缓存")
}

/** The privileges VIP brings in this app. */
@Composable
private fun VipGrid() = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Plain text lines with no state or actions.
    Text("✓ 创建公开群")
    Text("✓ 专属VIP标识")
}

/**
 * A plan is marked when it is selected or flagged best value; with isSelected false by default,
 * only isBestValue marks a plan when the argument is left out.
 */
@Composable
internal fun VipPlanItem(name: String, price: String, duration: String, priceSub: String?, isBestValue: Boolean, isSelected: Boolean = false, onClick: () -> Unit) {
    val marked = isSelected || isBestValue
    // Marked plans get a 2 dp gold border, others a 1 dp outlineVariant one.
    OutlinedCard(onClick, Modifier.fillMaxWidth(), border = BorderStroke(if (marked) 2.dp else 1.dp, if (marked) Color(0xFFFFD700) else MaterialTheme.colorScheme.outlineVariant)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(name, fontWeight = FontWeight.Bold)
                Text(duration, style = MaterialTheme.typography.bodySmall)
                // A null priceSub omits the orange line, as for the monthly plan.
                priceSub?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFFFF8C00)) }
            }
            Text(price, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}

/** Username, bio, gender, birthday and location, saved in one update. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileEditor(api: ApiService, userData: MeResp, onSaved: () -> Unit) {
    // Save runs in this editor's own scope, which is cancelled when the editor leaves composition.
    val scope = rememberCoroutineScope()
    // Fields are seeded from userData only when the editor enters composition; a new userData
    // passed later does not reset them.
    val username = remember { mutableStateOf(userData.username) }
    // Null bio, birthday and location become empty strings so the fields always hold text.
    val bio = remember { mutableStateOf(userData.bio ?: "") }
    // Gender is kept as given; a value other than male, female or unknown leaves all three chips
    // unselected.
    val gender = remember { mutableStateOf(userData.gender) }
    val birthday = remember { mutableStateOf(userData.birthday ?: "") }
    val location = remember { mutableStateOf(userData.location ?: "") }
    val saving = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    var pickDate by remember { mutableStateOf(false) }
    OutlinedTextField(username.value, EditProfileUsernameChange(username), Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
    OutlinedTextField(bio.value, EditProfileBioChange(bio), Modifier.fillMaxWidth(), label = { Text("个性签名") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(gender.value == "male", SelectGenderMale(gender), { Text("男") })
        FilterChip(gender.value == "female", SelectGenderFemale(gender), { Text("女") })
        FilterChip(gender.value == "unknown", SelectGenderUnknown(gender), { Text("保密") })
    }
    // An empty birthday shows the prompt text; once picked, the stored string is shown.
    OutlinedButton({ pickDate = true }, Modifier.fillMaxWidth()) { Text(birthday.value.ifEmpty { "选择生日" }) }
    OutlinedTextField(location.value, EditProfileLocationChange(location), Modifier.fillMaxWidth(), label = { Text("所在地") }, singleLine = true)
    // Shown in the primary colour, below the form and above the save button.
    msg.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    // A SaveProfileAction is built with all field holders and invoked at once; the button is
    // disabled while saving is true.
    Button({ scope.launch { SaveProfileAction(saving, msg, api, onSaved, {}, username, bio, gender, birthday, location)() } },
        Modifier.fillMaxWidth(), enabled = !saving.value) { Text("保存") }
    if (pickDate) {
        // Created inside the if, so each opening of the picker starts with a new state.
        val state = rememberDatePickerState()
        // Dismissing leaves the birthday unchanged; confirm passes the picker state and a setter
        // to DatePickerConfirmAction, then closes.
        DatePickerDialog({ pickDate = false }, confirmButton = {
            TextButton({ DatePickerConfirmAction(state) { birthday.value = it }(); pickDate = false }) { Text("确定") }
        }) { DatePicker(state) }
    }
}

/**
 * The page owns open and close; this dialog only gathers the two passwords and hands them to
 * onConfirm.
 */
@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit, onConfirm: (String, String) -> Unit) {
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    // Each field has its own visibility flag, so showing one password leaves the other masked.
    val showOld = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text("修改密码") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(oldPwd.value, { oldPwd.value = it }, label = { Text("原密码") }, singleLine = true,
                visualTransformation = if (showOld.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { OldPasswordVisibilityButton(showOld)() })
            OutlinedTextField(newPwd.value, { newPwd.value = it }, label = { Text("新密码") }, singleLine = true,
                visualTransformation = if (showNew.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { NewPasswordVisibilityButton(showNew)() })
        }
    }, confirmButton = { TextButton(ChangePasswordSubmitAction(onConfirm, oldPwd, newPwd)::invoke) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } })
}

@Composable
private fun RedeemDialog(api: ApiService, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val success = remember { mutableStateOf<String?>(null) }
    // Error and success texts can both be set; each shows only while non-null.
    AlertDialog(onDismissRequest = onDismiss, title = { Text("兑换码") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(code.value, { code.value = it }, label = { Text("请输入兑换码") }, singleLine = true)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            success.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }, confirmButton = {
        TextButton({ scope.launch { RedeemCodeSubmission(api, onSuccess, onDismiss, loading, error, success, code)() } }, enabled = !loading.value) { Text("兑换") }
    }, dismissButton = { TextButton(onDismiss) { Text("取消") } })
}

/** The three message switches, read from and written to NotificationSettingsManager. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NotificationSettingsScreen(onBack: () -> Unit) {
    // Uses the context to get the manager instance and to ask the system whether the app may post
    // notifications.
    val ctx = LocalContext.current
    val manager = remember { NotificationSettingsManager.getInstance(ctx) }
    // The three switches are read from the manager once when the screen is composed and then kept
    // in local state.
    val notificationEnabled = remember { mutableStateOf(manager.getNotificationEnabled()) }
    val soundEnabled = remember { mutableStateOf(manager.getSoundEnabled()) }
    val vibrationEnabled = remember { mutableStateOf(manager.getVibrationEnabled()) }
    // Not remembered, so the system permission is read again on every recomposition of this
    // screen.
    val systemEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    Scaffold(topBar = { TopAppBar(title = { Text("通知设置") }, navigationIcon = { IconButton(onClick = onBack, content = meBackIcon) }) }) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            // NotificationSettingsColumnContent is built with the system flag, the three holders
            // and the manager, then invoked inside the Column.
            with(NotificationSettingsColumnContent(systemEnabled, notificationEnabled, manager, soundEnabled, vibrationEnabled)) { invoke() }
        }
    }
}

/**
 * The Switch has no handler of its own; the row's toggleable modifier handles taps, and a disabled
 * row ignores them.
 */
@Composable
internal fun SettingsSwitchItem(icon: ImageVector, title: String, subtitle: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) =
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(subtitle) }, leadingContent = { Icon(icon, null) },
        trailingContent = { Switch(checked, null, enabled = enabled) },
        modifier = Modifier.toggleable(checked, enabled = enabled, onValueChange = onCheckedChange))

/**
 * The whole row is the tap target; the icon slot takes any composable.
 */
@Composable
internal fun MeListItem(title: String, icon: @Composable () -> Unit, onClick: () -> Unit, subtitle: String) =
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(subtitle) }, leadingContent = icon,
        modifier = Modifier.clickable(onClick = onClick))

/**
 * Shared back icon used as IconButton content on the notification screen.
 */
internal val meBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
