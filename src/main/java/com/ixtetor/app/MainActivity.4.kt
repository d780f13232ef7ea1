package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onDone: (UserProfile) -> Unit) {
    var mode by remember { mutableIntStateOf(0) } // 0 普通用户 1 管理员
    var page by remember { mutableStateOf("login") } // login | register
    var phone by remember { mutableStateOf(if (KrApi.rememberPwd) KrApi.savedAccount else "") }
    var account by remember { mutableStateOf(if (KrApi.rememberPwd && KrApi.savedAccount == "administrator") KrApi.savedAccount else "administrator") }
    var password by remember { mutableStateOf(if (KrApi.rememberPwd) KrApi.savedPassword else "") }
    var remember by remember { mutableStateOf(KrApi.rememberPwd) }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var countdown by remember { mutableIntStateOf(0) }
    var smsHint by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // 启动时设定后端地址
    LaunchedEffect(Unit) {
        KrApi.baseUrl = "http://203.0.113.10"
    }

    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    val phoneOk = Regex("^1[3-9]\\d{9}$").matches(phone.trim())

    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = KrSpace.xl, vertical = KrSpace.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(KrSpace.lg))
            Box(
                Modifier
                    .width(72.dp)
                    .height(72.dp)
                    .clip(RoundedCornerShape(KrRadius.lg))
                    .background(KrColor.Ink.i800)
                    .border(1.dp, KrColor.Gold.g600.copy(alpha = 0.5f), RoundedCornerShape(KrRadius.lg)),
                contentAlignment = Alignment.Center,
            ) {
                Text("知", color = KrColor.Gold.g500, style = KrType.display)
            }
            Spacer(Modifier.height(KrSpace.base))
            Text("知界战场", color = KrColor.Paper.p100, style = KrType.hero)
            Spacer(Modifier.height(KrSpace.xs))
            Text("灯下知界 · 以学识破雾", color = KrColor.Mist.m500, style = KrType.small)
            Spacer(Modifier.height(KrSpace.xl))

            // 分段 Tab（用户 / 管理员）
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(KrRadius.md))
                    .background(KrColor.Ink.i800)
                    .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.md))
                    .padding(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf("用户登录", "管理员登录").forEachIndexed { i, title ->
                    val on = mode == i
                    Box(
                        Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(KrRadius.sm))
                            .background(if (on) KrColor.Gold.g600.copy(alpha = 0.18f) else Color.Transparent)
                            .clickable {
                                mode = i
                                page = "login"
                                message = null
                                password = ""
                                code = ""
                                confirm = ""
                                smsHint = null
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            title,
                            color = if (on) KrColor.Gold.g400 else KrColor.Mist.m500,
                            style = KrType.small.copy(fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal),
                        )
                    }
                }
            }
            Spacer(Modifier.height(KrSpace.base))

            if (page == "login") {
                KrPanel(Modifier.fillMaxWidth()) {
                    // 用户 Tab 用手机号，管理员 Tab 用账号
                    if (mode == 0) {
                        OutlinedTextField(phone, { phone = it }, label = { Text("手机号") },
                            modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors())
                    } else {
                        OutlinedTextField(account, { account = it }, label = { Text("账号") },
                            modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                            shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors())
                    }
                    Spacer(Modifier.height(KrSpace.sm))
                    OutlinedTextField(password, { password = it }, label = { Text("密码") },
                        modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors())
                    // 仅用户侧展示记住密码
                    if (mode == 0) {
                        Spacer(Modifier.height(KrSpace.xs))
                        Row(
                            Modifier
                                .clickable {
                                    remember = !remember
                                    if (!remember) KrApi.forgetPassword()
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                if (remember) "☑" else "☐",
                                color = if (remember) KrColor.Gold.g400 else KrColor.Mist.m500,
                                style = KrType.body,
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "记住密码",
                                color = if (remember) KrColor.Gold.g400 else KrColor.Mist.m400,
                                style = KrType.caption,
                            )
                            Spacer(Modifier.width(KrSpace.sm))
                            Text("勾选后本机记忆账号与密码", color = KrColor.Mist.m600, style = KrType.caption)
                        }
                    }
                    Spacer(Modifier.height(KrSpace.base))
                    GoldButton(
                        if (mode == 1) "进入管理端" else "登 录",
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                // 用户 Tab 登录时按手机号作账号
                                val loginAccount = if (mode == 1) account else phone.trim()
                                busy = true; message = null
                                KrApi.login(
                                    loginAccount,
                                    password.trim(),
                                    remember = remember && mode == 0,
                                    savePassword = remember && mode == 0,
                                ) { err ->
                                    busy = false
                                    if (err == null) {
                                        onDone(KrApi.cachedUser ?: UserProfile(
                                            id = 0, account = loginAccount,
                                            role = if (mode == 1) "admin" else "citizen",
                                        ))
                                    } else message = err
                                }
                            }
                        },
                    )
                    if (mode == 0) {
                        Spacer(Modifier.height(KrSpace.md))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                            Text("还没有账号？", color = KrColor.Mist.m500, style = KrType.caption)
                            Text(
                                "立即注册",
                                color = KrColor.Gold.g400,
                                style = KrType.caption.copy(fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.clickable {
                                    page = "register"; message = null
                                    // 带入注册表单前去掉手机号首尾空白
                                    phone = phone.trim()
                                },
                            )
                        }
                    }
                }
                if (mode == 0) {
                    Spacer(Modifier.height(KrSpace.base))
                    // 游客进入
                    GoldButton(
                        "游客进入知界",
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                busy = true; message = null
                                KrApi.loginAsGuest { u, err ->
                                    busy = false
                                    if (err == null && u != null) {
                                        onDone(u)
                                    } else {
                                        message = err ?: "游客进入失败，请重试"
                                    }
                                }
                            }
                        },
                    )
                }
            } else {
                // 用户注册：手机号 + 密码 + 短信验证码
                KrPanel(Modifier.fillMaxWidth()) {
                    SectionTitle("注册知界账号", "手机号 + 密码 + 短信验证码")
                    OutlinedTextField(
                        phone, { phone = it }, label = { Text("手机号") },
                        modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors(),
                    )
                    Spacer(Modifier.height(KrSpace.sm))
                    OutlinedTextField(
                        password, { password = it }, label = { Text("密码") },
                        modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors(),
                    )
                    Spacer(Modifier.height(KrSpace.sm))
                    OutlinedTextField(
                        confirm, { confirm = it }, label = { Text("确认密码") },
                        modifier = Modifier.fillMaxWidth(), textStyle = KrType.small, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors(),
                    )
                    Spacer(Modifier.height(KrSpace.sm))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            code, { code = it }, label = { Text("短信验证码") },
                            modifier = Modifier.weight(1f), textStyle = KrType.small, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors(),
                        )
                        Spacer(Modifier.width(KrSpace.sm))
                        GhostButton(
                            if (countdown > 0) "${countdown}s 后重发" else "发送验证码",
                            Modifier.width(118.dp),
                            countdown == 0 && !busy,
                            56.dp,
                            onClick = {
                                scope.launch {
                                    if (!phoneOk) {
                                        message = "请输入有效手机号"; return@launch
                                    }
                                    message = null; busy = true
                                    KrApi.registerCodeAuto(phone.trim()) { s, m ->
                                        busy = false
                                        if (s > 0) {
                                            countdown = s
                                            smsHint = m
                                        } else message = m
                                    }
                                }
                            },
                        )
                    }
                    if (smsHint != null) {
                        Spacer(Modifier.height(KrSpace.sm))
                        Text(smsHint!!, color = KrColor.Gold.g400, style = KrType.caption)
                    }
                    Spacer(Modifier.height(KrSpace.base))
                    GoldButton(
                        "注 册",
                        enabled = !busy,
                        onClick = {
                            scope.launch {
                                if (phone.trim().isEmpty() || password.trim().isEmpty() || confirm.trim().isEmpty()) {
                                    message = "手机号、密码与确认密码均为必填"; return@launch
                                }
                                if (password.trim() != confirm.trim()) { message = "两次密码不一致"; return@launch }
                                if (!phoneOk) { message = "请输入有效手机号"; return@launch }
                                busy = true; message = null
                                KrApi.registerWithCode(phone.trim(), code.trim(), password.trim(), null) { err ->
                                    busy = false
                                    if (err == null) {
                                        // 注册成功后自动登录
                                        scope.launch {
                                            KrApi.login(phone.trim(), password.trim(), remember = false, savePassword = false) { e ->
                                                if (e == null) onDone(KrApi.cachedUser ?: UserProfile(id = 0, account = phone.trim(), role = "citizen"))
                                                else { message = "注册成功，请登录" }
                                            }
                                        }
                                    } else message = err
                                }
                            }
                        },
                    )
                    Spacer(Modifier.height(KrSpace.md))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        Text("已有账号？", color = KrColor.Mist.m500, style = KrType.caption)
                        Text(
                            "返回登录",
                            color = KrColor.Gold.g400,
                            style = KrType.caption.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.clickable {
                                page = "login"; message = null
                            },
                        )
                    }
                }
            }

            if (message != null) {
                Spacer(Modifier.height(KrSpace.base))
                Text(message!!, color = KrColor.Signal.warn, style = KrType.small, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(KrSpace.xxl))
            Text("适龄提示 8+ · 未成年人 22:00–08:00 限时", color = KrColor.Mist.m600, style = KrType.caption)
            Spacer(Modifier.height(KrSpace.xl))
        }
    }

}
