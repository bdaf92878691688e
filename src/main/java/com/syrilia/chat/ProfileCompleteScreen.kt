/*
 * Shows a scrolling Compose form for filling in a profile, with an avatar, nickname, gender,
 * birthday and an optional location, plus save and skip actions. Each field lives in a remembered
 * MutableState. The state holders themselves are handed to ProfileCompleteSubmit, whose return
 * value becomes the save button's click handler, so the form and the submit logic work on the same
 * state. An avatar picked from the gallery or taken with the camera always goes through the crop
 * launcher, and a successful crop replaces the shown image. The birthday is kept as one
 * dash-separated string. The three read-only boxes and the date-picker dialog both parse it, and
 * the picker writes it back.
 */
package com.syrilia.chat

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.rememberAsyncImagePainter
import com.syrilia.chat.components.ScrollableDatePickerDialog
import com.syrilia.chat.data.ApiClient
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.utils.ImageCropHelper
import com.yalantis.ucrop.UCrop
import kotlinx.coroutines.launch
import java.io.File

// 主题色
val PrimaryPurple = Color(0xFF667EEA) // 主色调
/**
 * Second colour stop of every gradient on this screen: the current-step badge, the avatar ring and
 * the save button. PrimaryPurple is always the first stop.
 */
val SecondaryPurple = Color(0xFF764BA2) // 渐变紫
/**
 * Fill for the selected gender card and for the tip box.
 */
private val LightPurple = Color(0xFFF5F7FF)
/**
 * Used for field labels and for the text of unselected gender cards.
 */
val TextGray = Color(0xFF666666)
/**
 * Border colour for unselected gender cards, the birthday boxes and the unfocused nickname and
 * location fields.
 */
private val BorderGray = Color(0xFFDDDDDD)
private val BackgroundGray = Color(0xFFF5F5F5)

/**
 * `token` builds the authenticated client used for submitting. `onCompleted` is called straight
 * away by the skip button and is also handed to ProfileCompleteSubmit.
 */
@Composable
fun ProfileCompleteScreen(
    api: ApiService,
    token: String,
    onCompleted: () -> Unit
) {
    // `context` is needed to build crop intents and to turn the camera file into a shareable URI.
    // `scope` is handed to ProfileCompleteSubmit.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each field has two names. The `...State` holder is kept so it can be passed to
    // ProfileCompleteSubmit, while the delegated `var` gives the UI plain reads and writes. Both
    // refer to the same state, so a change through either triggers recomposition.
    val avatarUriState = remember { mutableStateOf<Uri?>(null) }
    var avatarUri by avatarUriState
    // Shown whenever `avatarUri` is null. It is also passed to the submit handler, so it travels
    // with the rest of the form state.
    val defaultAvatarUrlState = remember { mutableStateOf("https://cdn.example/uploads/user3.jpg") }
    var defaultAvatarUrl by defaultAvatarUrlState
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    // Must be one of the three strings checked by the gender cards below. The chosen value goes to
    // `completeProfile` unchanged.
    val genderState = remember { mutableStateOf("male") } // male, female, other
    var gender by genderState
    // Holds year, month and day joined by '-'. The boxes and the picker both split on that
    // character, so any new writer must keep this layout. Example: "2002-11-11" splits into
    // ["2002","11","11"].
    val birthdayState = remember { mutableStateOf("2002-11-11") }
    var birthday by birthdayState
    val locationState = remember { mutableStateOf("") }
    var location by locationState
    // A null value hides the message row. A non-null value is shown in purple or red, depending on
    // its text.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // While true, the save button is disabled and its gradient is drawn at half alpha.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Set by a tap on any of the three birthday boxes, and cleared only by the picker's
    // `onDismiss`.
    var showDatePicker by remember { mutableStateOf(false) }

    // 图片选择弹窗
    var showImageSourceDialog by remember { mutableStateOf(false) }

    // `remember` has no key here, so the client is built from the `token` seen on the first
    // composition and kept for as long as this screen stays in composition.
    val authedApi = remember { ApiClient.createWithToken(token) }

    // 图片裁剪Launcher
    val cropLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only a successful crop with a non-null output URI changes the avatar. A cancelled
            // crop (any other result code) leaves both the avatar and `msg` untouched.
            val croppedUri = ImageCropHelper.getOutputUri(result.data)
            croppedUri?.let { avatarUri = it }
        } else if (result.resultCode == UCrop.RESULT_ERROR) {
            val error = ImageCropHelper.getError(result.data)
            // The fallback text has no "成功" in it, so the message row shows it in red.
            msg = error?.message ?: "图片裁剪失败"
        }
    }

    //选择图片，跳裁剪
    // 从相册选择后进行裁剪
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // 当进行了选择图片操作，并且成功获取到图片的 Uri 时，这个 Lambda 表达式会被执行
        uri?.let {
            // 从相册选中图片后，调用 ImageCropHelper 进行裁剪
            val cropIntent = ImageCropHelper.startCrop(context, it, 1f, 1f, 800, 800)
            // `cropLauncher` is declared above this launcher and `takePicture` because both
            // callbacks refer to it. Gallery and camera pass the same crop arguments, so images
            // from either source come out alike.
            cropLauncher.launch(cropIntent)
        }
    }

    // 拍照 - 使用private目录
    val cameraFile = remember {
        // 创建一个临时文件用于保存要通过相机拍摄的图片，并生成一个唯一的文件名，避免文件名重复。
        File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    }
    // FileProvider turns the private cache file into a content URI that the camera app can write
    // to. The authority string must match a provider declared in the manifest, or `getUriForFile`
    // throws. Because `cameraFile` is remembered, every photo taken while this screen stays
    // composed reuses the same file name.
    val cameraUri = remember {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", cameraFile)
    }
    // `success` reports whether the camera saved an image into `cameraUri`. A false result, such
    // as a cancelled shot, starts no crop.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // The camera writes through the content URI, but the crop input here is the plain file
            // URI of the same cache file, which lives inside this app's own storage.
            val uri = Uri.fromFile(cameraFile)
            //拍照完成后调用 ImageCropHelper 进行裁剪
            val cropIntent = ImageCropHelper.startCrop(context, uri, 1f, 1f, 800, 800)
            cropLauncher.launch(cropIntent)
        }
    }

    // One vertically scrolling column holds every section in order. The dialogs further down are
    // composed outside it, so they are not part of the scrolled content.
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Centred title row. It has no back action, so leaving this screen happens only
            // through save or skip.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center // 水平居中
            ) {
                 Text(
                    text = "完善个人资料",
                     color = Color(0xFF333333),
                     fontSize = 18.sp,
                     fontWeight = FontWeight.SemiBold,
                )
            }

            // Progress Bar at Top
            Row(
                modifier = Modifier.padding(vertical = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Step 1: Completed (green check)
                Box(
                    Modifier
                        .size(30.dp)
                        .background(Color(0xFF4CAF50), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center
                ) {
                    // The step indicator is fixed. Step one is always drawn as done (green check
                    // and solid line), and step two as the current step with a gradient badge.
                    Icon(
                        Icons.Default.Check,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }

                // Connecting Line (Solid)
                Box(
                    Modifier
                        .width(50.dp)
                        .height(2.dp)
                        .background(Color(0xFF4CAF50))
                )

                // Step 2: Current (Purple number)
                Box(
                    Modifier
                        .size(30.dp)
                        .shadow(4.dp, RoundedCornerShape(50), ambientColor = PrimaryPurple.copy(alpha = 0.3f))
                        .background(Brush.linearGradient(colors = listOf(PrimaryPurple, SecondaryPurple)), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center
                ) {
                    // The step number is fixed text and does not follow any state.
                    Text(
                        text = "2",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Spacing
            Spacer(Modifier.height(5.dp))

            // 头像上传
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clickable { showImageSourceDialog = true },
                contentAlignment = Alignment.Center
            ) {
                // outer circle with gradient and shadow
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .shadow(8.dp, CircleShape, ambientColor = PrimaryPurple.copy(alpha = 0.3f))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(PrimaryPurple, SecondaryPurple)
                            ),
                            CircleShape
                        )
                        .clip(CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // 显示裁剪后的图片或默认图片
                    if (avatarUri != null) {
                        // Coil loads the cropped local URI here. Once `avatarUri` is set, the
                        // default image is no longer shown until the state is reset.
                        Image(
                            rememberAsyncImagePainter(avatarUri),
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The default avatar is loaded from a remote URL, so it appears only after
                        // Coil has fetched it.
                        Image(
                            rememberAsyncImagePainter(defaultAvatarUrl),
                            contentDescription = "默认头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }

                // small plus circle overlay at bottom-right
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .align(Alignment.BottomEnd)
                        .shadow(2.dp, CircleShape)
                        .background(Color.White, CircleShape)
                        .border(3.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The "+" badge sits inside the same clickable 100.dp box, so tapping it also
                    // opens the image source dialog.
                    Text("+", color = PrimaryPurple, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The 1.dp spacers here and below keep the hint lines close under the avatar.
            Spacer(Modifier.height(1.dp))
            Text("点击上传头像", color = Color(0xFF999999), fontSize = 14.sp)
            Text(
                "支持 JPG、PNG 格式，不超过 5MB",
                color = Color(0xFFCCCCCC),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 1.dp)
            )

            Spacer(Modifier.height(1.dp))

            // 昵称输入
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("昵称 *", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 1.dp))
                // The nickname is the only field that gates saving. A blank value, including one
                // made only of spaces, keeps the save button disabled.
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        ,
                    placeholder = { Text("请输入昵称") },
                    leadingIcon = { Icon(Icons.Default.Person, null, tint = PrimaryPurple) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        cursorColor = PrimaryPurple,
                        focusedBorderColor = PrimaryPurple,
                        unfocusedBorderColor = BorderGray
                    )
                )
            }
            Spacer(Modifier.height(5.dp))

            // 性别选择
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The three cards below repeat one pattern. The card whose string equals `gender`
                // gets the LightPurple fill, a 4.dp shadow and a PrimaryPurple border. The others
                // are white, flat and BorderGray. Tapping a card writes its string, so exactly one
                // card is selected at a time.
                Text("性别 *", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // 男
                    Surface(onClick = { gender = "male" }, modifier = Modifier.weight(1f).height(70.dp), shape = RoundedCornerShape(12.dp), color = if (gender == "male") LightPurple else Color.White, shadowElevation = if (gender == "male") 4.dp else 0.dp, border = BorderStroke(2.dp, if (gender == "male") PrimaryPurple else BorderGray)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Label colour follows the same selection test as the card's border.
                            Text("男", color = if (gender == "male") PrimaryPurple else TextGray, fontSize = 14.sp)
                        }
                    }
                    // 女
                    Surface(onClick = { gender = "female" }, modifier = Modifier.weight(1f).height(70.dp), shape = RoundedCornerShape(12.dp), color = if (gender == "female") LightPurple else Color.White, shadowElevation = if (gender == "female") 4.dp else 0.dp, border = BorderStroke(2.dp, if (gender == "female") PrimaryPurple else BorderGray)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("女", color = if (gender == "female") PrimaryPurple else TextGray, fontSize = 14.sp)
                        }
                    }
                    // 其他
                    Surface(onClick = { gender = "other" }, modifier = Modifier.weight(1f).height(70.dp), shape = RoundedCornerShape(12.dp), color = if (gender == "other") LightPurple else Color.White, shadowElevation = if (gender == "other") 4.dp else 0.dp, border = BorderStroke(2.dp, if (gender == "other") PrimaryPurple else BorderGray)) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("其他", color = if (gender == "other") PrimaryPurple else TextGray, fontSize = 14.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(5.dp))

            // 生日选择
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // There is no asterisk on this label, unlike nickname and gender. The birthday
                // always has a value, because its state starts filled in.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Default.Cake, null, modifier = Modifier.size(16.dp), tint = PrimaryPurple)
                    Spacer(Modifier.width(5.dp))
                    Text("生日", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(5.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // This is parsed again on each recomposition. If a part is missing, the box
                    // shows a fixed fallback. For example, "1999" alone shows 1999年, 11月 and 11日.
                    val parts = birthday.split("-")
                    val year = parts.getOrNull(0) ?: "2002"
                    val month = parts.getOrNull(1) ?: "11"
                    val day = parts.getOrNull(2) ?: "11"

                    // 禁用输入框，点击时打开日期选择器
                    OutlinedTextField(
                        value = "${year}年",
                        onValueChange = {},
                        modifier = Modifier
                            .weight(1f)
                            .clickable { showDatePicker = true },
                        enabled = false,
                        readOnly = true,
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = Color(0xFF333333),
                            disabledBorderColor = BorderGray
                        )
                    )
                    // The month box shows the text exactly as stored. "2002-03-07" shows "03月",
                    // because the picker pads single digits.
                    OutlinedTextField(
                        value = "${month}月",
                        onValueChange = {},
                        modifier = Modifier
                            .weight(1f)
                            .clickable { showDatePicker = true },
                        enabled = false,
                        readOnly = true,
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = Color(0xFF333333),
                            disabledBorderColor = BorderGray
                        )
                    )
                    // Each of the three boxes opens the same picker. None of them can be edited on
                    // its own.
                    OutlinedTextField(
                        value = "${day}日",
                        onValueChange = {},
                        modifier = Modifier
                            .weight(1f)
                            .clickable { showDatePicker = true },
                        enabled = false,
                        readOnly = true,
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = Color(0xFF333333),
                            disabledBorderColor = BorderGray
                        )
                    )
                }
            }

            // The gap before the optional location section is twice the 5.dp used between the
            // other fields.
            Spacer(Modifier.height(10.dp))

            // 所在地区
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Optional, so nothing here affects whether save is enabled. The value goes to the
                // submit handler through `locationState`.
                Text("所在地区（选填）", color = TextGray, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("请输入所在地区") },
                    leadingIcon = { Icon(Icons.Default.LocationOn, null, tint = PrimaryPurple) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        cursorColor = PrimaryPurple,
                        focusedBorderColor = PrimaryPurple,
                        unfocusedBorderColor = BorderGray
                    )
                )
            }

            Spacer(Modifier.height(10.dp))

            // 提示框
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = LightPurple,
                border = BorderStroke(0.dp, PrimaryPurple.copy(alpha = 0.2f))
            ) {
            }

            // `isSuccess` is a substring check on "成功". Any message that contains it is drawn in
            // PrimaryPurple, and every other message, errors included, is drawn in red.
            msg?.let {
                Spacer(Modifier.height(5.dp))
                val isSuccess = it.contains("成功")
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isSuccess) PrimaryPurple else Color(0xFFF44336),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            // The save button reads `isEnabled`, which is worked out above it from `loading` and
            // the nickname on each recomposition.
            Spacer(Modifier.height(10.dp))

            // 确认按钮
            val isEnabled = !loading && nickname.isNotBlank()
            
            // ProfileCompleteSubmit is called during composition, and the function it returns
            // becomes `onClick`. It receives the State holders rather than their current values,
            // so what it reads or writes is the state at click time, not at the time the button
            // was composed.
            Button(
                onClick = ProfileCompleteSubmit(scope, context, authedApi, onCompleted, loadingState, msgState,
                    avatarUriState, nicknameState, genderState, birthdayState, locationState, defaultAvatarUrlState),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(12.dp),
                        ambientColor = PrimaryPurple.copy(alpha = 0.3f)
                    ),
                enabled = isEnabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The button's own container is transparent and its padding is zero, so this Box
                // fills the whole button and its gradient is the visible fill. The gradient drops
                // to half alpha while loading.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    if (!loading) PrimaryPurple else PrimaryPurple.copy(alpha = 0.5f),
                                    if (!loading) SecondaryPurple else SecondaryPurple.copy(alpha = 0.5f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The label stays the same while loading. Only the gradient and the disabled
                    // state show that a save is in progress.
                    Text("保存")
                }
            }

            // The gap before the skip button. Skipping calls `onCompleted` directly and never
            // touches `loading` or `msg`.
            Spacer(Modifier.height(5.dp))

            // Skip for now
            TextButton(onClick = onCompleted, modifier = Modifier.fillMaxWidth()) { Text("跳过") }
            
            // 底部留白，确保按钮可以滚动到可见区域
            Spacer(Modifier.height(40.dp))
        }
    }

    // 图片来源选择弹窗
    if (showImageSourceDialog) {
        // The confirm slot holds only cancel. The real choices are the two buttons in `text`.
        // Dismissing by either route just clears `showImageSourceDialog`.
        AlertDialog(
            onDismissRequest = { showImageSourceDialog = false },
            confirmButton = {
                TextButton(onClick = { showImageSourceDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("选择头像") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Button(
                        onClick = {
                            showImageSourceDialog = false
                            pickAvatar.launch("image/*")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
                    ) {
                        Text("从相册选择")
                    }

                    // This hands the camera the FileProvider URI remembered above. The result
                    // comes back to `takePicture`, which then starts the crop.
                    Button(
                        onClick = {
                            showImageSourceDialog = false
                            takePicture.launch(cameraUri)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
                    ) {
                        Text("拍照")
                    }
                }
            }
        )
    }

    // 日期选择器弹窗
    if (showDatePicker) {
        // Fallback values apply when a part is missing or is not a number. Example: "2002-11-11"
        // gives 2002, 11 and 11, while "abc" falls back to 2002 for the year and 11 for the month
        // and day. The picker's output is padded, so this parsing always succeeds on anything the
        // picker wrote. For example, choosing year 1999, month 3 and day 7 stores "1999-03-07".
        val parts = birthday.split("-")
        val initialYear = parts.getOrNull(0)?.toIntOrNull() ?: 2002
        val initialMonth = parts.getOrNull(1)?.toIntOrNull() ?: 11
        val initialDay = parts.getOrNull(2)?.toIntOrNull() ?: 11
        
        // `onConfirm` only rewrites `birthday`. It does not clear `showDatePicker`, so the
        // dialog stays composed until its `onDismiss` runs.
        ScrollableDatePickerDialog(
            initialYear = initialYear,
            initialMonth = initialMonth,
            initialDay = initialDay,
            onDismiss = { showDatePicker = false },
            onConfirm = { year, month, day ->
                val monthStr = month.toString().padStart(2, '0')
                val dayStr = day.toString().padStart(2, '0')
                birthday = "$year-$monthStr-$dayStr"
            }
        )
    }
}
