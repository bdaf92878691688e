package com.syrilia.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.AuthResp
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.launch

/** The app's root: booting, sign-in, profile completion for a new account, then the four tabs. */
@Composable
fun SyriliaAppComp(api: ApiService, tokenStore: TokenStore, imClient: IMClient) {
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf<String?>(null) }
    val booting = remember { mutableStateOf(true) }
    val tempToken = remember { mutableStateOf<String?>(null) }
    val needProfile = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { tokenCollectionJob(tokenStore, token, booting) }
    MaterialTheme {
        when {
            booting.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            needProfile.value -> ProfileCompleteScreen(api, tempToken.value ?: "",
                onCompleted = ProfileDoneHandler(scope, tokenStore, tempToken, needProfile))
            token.value == null -> SignInScreen(api, NewTokenHandler(scope, tokenStore), TempTokenHandler(tempToken, needProfile))
            else -> MainTabs(api, imClient, token.value!!, LogoutHandler(imClient, scope, tokenStore))
        }
    }
}

/** Username and password: log in, or register a new account that then completes its profile. */
@Composable
private fun SignInScreen(api: ApiService, onLogin: (String) -> Unit, onRegistered: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    fun submit(call: suspend (Map<String, Any?>) -> com.syrilia.chat.data.ApiResp<AuthResp>, then: (String) -> Unit) {
        if (username.value.isBlank() || password.value.isBlank()) { err.value = "请输入用户名和密码"; return }
        busy.value = true
        scope.launch {
            try {
                val resp = call(mapOf("username" to username.value.trim(), "password" to password.value))
                if (resp.code == 0) then(resp.data.token) else err.value = resp.msg
            } catch (e: Exception) {
                err.value = "网络错误：${e.message}"
            }
            busy.value = false
        }
    }
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center) {
        Text("SyriLia", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button({ submit(api::login, onLogin) }, enabled = !busy.value) { Text("登录") }
            OutlinedButton({ submit(api::register, onRegistered) }, enabled = !busy.value) { Text("注册") }
        }
    }
}

/** Signed in: the IM session starts, then a bottom bar over the four tabs. */
@Composable
private fun MainTabs(api: ApiService, imClient: IMClient, token: String, onLogout: () -> Unit) {
    val tab = remember { mutableStateOf(Tab.Home) }
    val me = remember { mutableStateOf<MeResp?>(null) }
    val openTab by ChatNavState.openTab.collectAsState()
    LaunchedEffect(token) {
        try {
            val sig = api.imUserSig()
            if (sig.code == 0) imClient.login(sig.data.userID, sig.data.userSig)
            val resp = api.me()
            if (resp.code == 0) me.value = resp.data
        } catch (_: Exception) { }
    }
    LaunchedEffect(openTab) {
        if (openTab == "chat") { ChatNavState.consumeOpenTab(); tab.value = Tab.Chat }
    }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    StartupCheckManager(api, ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode)
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(selected = tab.value == t, onClick = { tab.value = t },
                    icon = { Icon(TAB_ICONS[t.ordinal], null) }, label = { Text(TAB_LABELS[t.ordinal]) })
            }
        }
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            when (tab.value) {
                Tab.Home -> HomePage(api, imClient, me.value)
                Tab.Square -> SquarePage(api, imClient, me.value)
                Tab.Chat -> me.value?.let { ChatPage(api, imClient, it) }
                Tab.Me -> MePage(api, onLogout)
            }
        }
    }
}

private val TAB_LABELS = listOf("首页", "广场", "消息", "我的")
private val TAB_ICONS = listOf(Icons.Filled.Home, Icons.Filled.Public, Icons.Filled.Chat, Icons.Filled.Person)
