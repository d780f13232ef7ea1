/*
 * Root Compose screen that keeps all navigation state in remembered variables and derives one
 * route string from them, checking conditions in a fixed priority order. On first composition it
 * tries to restore the profile from a stored token. Once a profile id exists, it checks for a
 * newer release and shows a dialog that downloads and installs the package. Screens are swapped by
 * an animated transition keyed on the route, and each screen's callbacks only change state
 * variables, so the route follows from them. A pulsing boot screen and login input colours are
 * also defined here.
 */
package com.ixtetor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrMotion
import com.ixtetor.design.KrSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import com.ixtetor.design.KrType
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableFloatState

/** 宿主启动的入口：初始化本地配置与朗读，挂上根界面。 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    KrApi.init(this)
    KrTts.init(applicationContext)
    setContent { KrApp() }
  }
}

/**
 * Matches the else branch of the route `when`, so any unmatched route string also renders the main
 * shell.
 */
private const val MAIN_ROUTE = "main"


@Composable
fun KrApp() {
  val ctx = LocalContext.current
  // Null sends the user to the login screen. It is set by the startup fetch or by LoginScreen, and
  // cleared on logout.
  val profileState = remember { mutableStateOf<UserProfile?>(null) }
  var profile by profileState
  var booting by remember { mutableStateOf(true) }
  val tabState = remember { mutableIntStateOf(0) }
  // Incremented when leaving the result screen through home, and passed to MainShell so it can
  // react to the change.
  val refreshKeyState = remember { mutableIntStateOf(0) }
  val battleReqState = remember { mutableStateOf<BattleRequest?>(null) }
  val battleReq by battleReqState
  // Copied from each started battle so "again" can replay it.
  val lastBattleState = remember { mutableStateOf<BattleRequest?>(null) }
  val resultState = remember { mutableStateOf<SettleResult?>(null) }
  val result by resultState
  val prepState = remember { mutableStateOf<Monster?>(null) }
  val prep by prepState
  val preferredHeroState = remember { mutableStateOf("newton") }
  // True until onboarding is finished, and set back to true by onReplayGuide.
  val guideState = remember { mutableStateOf(!KrApi.onboarded) }
  val guide by guideState
  // Kept as State holders rather than delegates because the download coroutine and the dialog's
  // callbacks read and write them directly.
  val release = remember { mutableStateOf<AppRelease?>(null) }
  val updateProgress = remember { mutableFloatStateOf(0f) }
  val updateBusy = remember { mutableStateOf(false) }
  val updateError = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()

  // 启动：若已有 token，尝试拉取资料
  LaunchedEffect(Unit) {
    if (KrApi.loggedIn) {
      // Only a KrError whose message contains the not-logged-in text clears the token. Other
      // failures, such as network errors, keep the token but leave profile null, which shows the
      // login screen.
      try { profile = KrApi.me() } catch (e: Exception) {
        if (e is KrError && e.message?.contains("未登录") == true) KrApi.token = ""
      }
    }
    // Runs after the fetch, so the boot screen covers the request whether it succeeds or fails.
    booting = false
  }

  // 已登录后静默检查一次（只查更新，不下载）；发现新版提供下载+安装
  LaunchedEffect(profile?.id) {
    // Keyed on the profile id, so the check runs again only when a different user logs in. Every
    // error is swallowed, so a failed check shows nothing.
    if (profile == null) return@LaunchedEffect
    try {
      val latest = KrApi.latestRelease()
      if (latest != null && KrUpdate.isNewer(latest.version, KrUpdate.currentVersion(ctx))) {
        release.value = latest
      }
    } catch (_: Exception) {}
  }

  // The first true condition wins. When a battle settles, battleReq is cleared and result set, so
  // the route moves on to "result".
  val route = when {
    booting -> "boot"
    profile == null -> "login"
    guide -> "guide"
    prep != null -> "prep"
    battleReq != null -> "battle"
    result != null -> "result"
    else -> MAIN_ROUTE
  }

  ScreenBg {
    // New content fades in over 220 ms while sliding up from 1/18 of its height, and the old
    // content fades out in 90 ms.
    AnimatedContent(
      targetState = route,
      transitionSpec = { (fadeIn(tween(KrMotion.BASE)) + slideInVertically(tween(KrMotion.BASE)) { it / 18 }).togetherWith(fadeOut(tween(KrMotion.INSTANT))) },
      label = "route",
    ) { r ->
      KrAppContent(scope, profileState, refreshKeyState, guideState, prepState, preferredHeroState,
        lastBattleState, battleReqState, resultState, tabState)(this, r)
    }

    // While a download runs, updateBusy blocks both buttons and outside dismissal, so the dialog
    // cannot close mid-download.
    release.value?.let { u ->
      AlertDialog(
        onDismissRequest = { if (!updateBusy.value) release.value = null },
        confirmButton = {
          TextButton(enabled = !updateBusy.value, onClick = {
            updateBusy.value = true; updateProgress.floatValue = 0f; updateError.value = null
            val fileName = "knowledge-realm-update.apk"
            val dest = java.io.File(KrUpdate.updatesDir(ctx), fileName)
            scope.launch {
              try {
                // The progress callback writes into state, which recomposes the bar below. The bar
                // is forced to 1 before installing.
                KrUpdate.downloadApk(u.downloadUrl, dest, u.sha256) { updateProgress.floatValue = it }
                updateProgress.floatValue = 1f
                KrUpdate.installApk(ctx, dest)
              } catch (e: Exception) {
                // The dialog stays open showing this message. The next tap on the confirm button
                // clears it and retries with the same destination file.
                updateError.value = e.message ?: "更新失败"
              } finally {
                // Runs on both success and failure, re-enabling the buttons.
                updateBusy.value = false
              }
            }
          }) { Text(if (updateBusy.value) "下载中…" else "下载并安装") }
        },
        dismissButton = {
          TextButton(enabled = !updateBusy.value, onClick = { release.value = null }) { Text("以后再说") }
        },
        title = { Text("发现新版 ${u.version}（${u.build}）", fontWeight = FontWeight.Bold) },
        text = { UpdateStatusContent(u, ctx, updateBusy, updateProgress, updateError) },
        containerColor = KrColor.Ink.i800,
        titleContentColor = KrColor.Paper.p100,
        textContentColor = KrColor.Mist.m400,
      )
    }
  }
}

/** 霸王徽记：金色方块，glow 为其不透明度，shine 时加亮边。 */
@Composable
private fun KingIcon(size: Dp, glow: Float, shine: Boolean) {
  Box(
    Modifier.size(size).clip(RoundedCornerShape(KrRadius.md))
      .background(KrColor.Gold.g500.copy(alpha = glow))
      .border(1.dp, if (shine) KrColor.Gold.g300 else Color.Transparent, RoundedCornerShape(KrRadius.md))
  )
}


private val KrSubRanks = listOf("Ⅰ","Ⅱ","Ⅲ","Ⅳ","Ⅴ","Ⅵ")

@Composable
internal fun BootScreen() {
  Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    val br = rememberInfiniteTransition()
    // Glow swings from 0.3 to 0.9 over 1400 ms, then reverses, repeating for as long as the boot
    // screen is shown.
    KingIcon(56.dp, glow = br.animateFloat(0.3f, 0.9f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "bg").value, shine = true)
    Spacer(Modifier.height(18.dp))
    Text("正在召集霸王", color = KrColor.Semantic.textSecondary, fontSize = KrType.small.fontSize, fontWeight = FontWeight.Black)
  }
}

// ── 登录 / 注册 ─────────────────────────────────────────────────
private val InputSurface = Color(0xFF122034)
private val InputBorder = Color(0xFF17324E)
private val InputCursor = Color(0xFFC6DAF0)

/*
 * Shows one of five tab screens in an animated area, with the tab bar pinned below it and
 * EyeCareGuard emitted after it. The caller owns `tab`, `profile` and `refreshKey`, and receives
 * changes through the callbacks.
 */


// Main screen: animated tab content above the bottom tab bar, with the eye-care guard on top.
@Composable
fun MainShell(
    profile: UserProfile,
    tab: Int,
    refreshKey: Int,
    onTab: (Int) -> Unit,
    onPrepare: (Monster, String) -> Unit,
    onStartBattle: (BattleRequest) -> Unit,
    onReplayGuide: () -> Unit,
    onProfileUpdated: (UserProfile) -> Unit,
    onLogout: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The 80dp bottom padding reserves the strip where TabBar is aligned.
        Box(Modifier.fillMaxSize().padding(bottom = 80.dp)) {
            // The new tab fades in over 140ms and rises from 1/24 of its height (480px starts 20px
            // lower), while the old one fades out in 90ms.
            AnimatedContent(tab, transitionSpec = {
                (fadeIn(tween(KrMotion.FAST)) + slideInVertically(tween(KrMotion.BASE)) { it / 24 }) togetherWith fadeOut(tween(KrMotion.INSTANT))
            }, label = "tab") { target -> when (target) {
                // Every value outside 0–3, including negative ones, falls to SettingsScreen.
                0 -> HomeScreen(profile, refreshKey, onPrepare, onLogout)
                1 -> PathScreen(profile, refreshKey)
                2 -> CodexScreen(refreshKey)
                3 -> WrongbookScreen(refreshKey, onStartBattle)
                else -> SettingsScreen(profile, onReplayGuide, onLogout, onProfileUpdated)
            } }
        }
        // Placed after the content Box, so it draws above it.
        TabBar(tab, onTab, Modifier.align(Alignment.BottomCenter))
    }
    // This is a sibling of the outer Box, not inside it.
    EyeCareGuard()
}

/*
 * Renders a bottom navigation row of five tabs. The caller owns the selected index and receives
 * taps through onTab. The bar keeps no state, so the highlight moves only when the caller passes a
 * new selected value.
 */


// The bottom tab bar composable, which lays out one clickable column per tab
// and highlights the selected one.
@Composable
fun TabBar(selected: Int, onTab: (Int) -> Unit, modifier: Modifier = Modifier) {
    // List position fixes each tab's index: it is the number onTab reports and the value compared
    // against selected, so reordering entries changes what callers receive. Each pair is (label,
    // glyph).
    val tabs = listOf(
        "战场" to "战",
        "修行" to "修",
        "图鉴" to "鉴",
        "错题" to "错",
        "我的" to "我",
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(KrSize.tabBar)
            .background(KrColor.Ink.i950.copy(alpha = 0.96f))
            .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(0.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A selected value outside 0..4, such as -1, matches no index, so every tab draws
        // unselected.
        tabs.forEachIndexed { index, (label, glyph) ->
            val isSelected = index == selected
            // weight(1f) gives each of the five tabs an equal fifth of the row width. Matching the
            // row's 64dp height makes the whole cell tappable.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(KrSize.tabBar)
                    .clickable { onTab(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The glyph and label share one color choice, but only the glyph turns bold when
                // selected.
                Text(
                    text = glyph,
                    color = if (isSelected) KrColor.Gold.g400 else KrColor.Mist.m600,
                    style = KrType.bodyLg.copy(fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = label,
                    color = if (isSelected) KrColor.Gold.g400 else KrColor.Mist.m600,
                    style = KrType.caption,
                )
            }
        }
    }
}

@Composable
fun LoginScreen(onDone: (UserProfile) -> Unit) {
    val modeState = remember { mutableIntStateOf(0) } // 0 普通用户 1 管理员
    var page by remember { mutableStateOf("login") } // login | register
    val phoneState = remember { mutableStateOf(if (KrApi.rememberPwd) KrApi.savedAccount else "") }
    val accountState = remember { mutableStateOf(if (KrApi.rememberPwd && KrApi.savedAccount == "administrator") KrApi.savedAccount else "administrator") }
    val passwordState = remember { mutableStateOf(if (KrApi.rememberPwd) KrApi.savedPassword else "") }
    val rememberState = remember { mutableStateOf(KrApi.rememberPwd) }
    val confirmState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val countdownState = remember { mutableIntStateOf(0) }
    val smsHintState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var mode by modeState
    var phone by phoneState
    var account by accountState
    var password by passwordState
    var rememberPassword by rememberState
    var confirm by confirmState
    var code by codeState
    var countdown by countdownState
    var smsHint by smsHintState
    val busy by busyState
    var message by messageState
    val scope = rememberCoroutineScope()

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
                                    rememberPassword = !rememberPassword
                                    if (!rememberPassword) KrApi.forgetPassword()
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                if (rememberPassword) "☑" else "☐",
                                color = if (rememberPassword) KrColor.Gold.g400 else KrColor.Mist.m500,
                                style = KrType.body,
                            )
                            Spacer(Modifier.width(KrSpace.xs))
                            Text(
                                "记住密码",
                                color = if (rememberPassword) KrColor.Gold.g400 else KrColor.Mist.m400,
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
                        onClick = { doLogin(scope, busyState, modeState, accountState, phoneState, messageState, passwordState, onDone, rememberState) },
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
                        onClick = { doGuest(scope, busyState, messageState, onDone) },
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
                            onClick = { sendCode(phoneOk, scope, busyState, countdownState, messageState, phoneState, smsHintState) },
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
                        onClick = { doRegister(phoneOk, scope, busyState, phoneState, messageState, passwordState, confirmState, codeState, onDone) },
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

/*
 * Runs the sign-in screen's guest, login, SMS-code and registration actions against KrApi, using
 * Compose state holders and a coroutine scope supplied by the caller. Each action returns at once
 * while busy is set, and checks input synchronously by writing a message and returning. Only then
 * does it set busy, clear the message and launch the network call. Success reports the UserProfile
 * through onDone, or sets countdown and hint for SMS; an exception's message goes into message,
 * and busy is reset afterwards either way.
 */


// Sign-in screen actions: guest entry, password login, SMS code sending and registration.

private fun doGuest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    onDone: (UserProfile) -> Unit,
) {
    // Prevents a repeated tap from starting a second request while one is still running.
    if (busy.value) return
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val (_, user) = KrApi.guest()
            onDone(user)
        } catch (e: Exception) {
            message.value = e.message
        }
        // Sits after the try/catch so busy is cleared on both success and failure.
        busy.value = false
    }
}

private fun doLogin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    mode: MutableIntState,
    account: MutableState<String>,
    phone: MutableState<String>,
    message: MutableState<String?>,
    password: MutableState<String>,
    onDone: (UserProfile) -> Unit,
    rememberPassword: MutableState<Boolean>,
) {
    if (busy.value) return
    // Mode 1 reads the account field and any other mode reads the phone field; trimming first
    // makes whitespace-only input count as empty.
    val acct = (if (mode.intValue == 1) account.value else phone.value).trim()
    if (acct.isEmpty()) {
        message.value = if (mode.intValue == 1) "请输入管理员账号" else "请输入手机号"
        return
    }
    if (password.value.isEmpty()) {
        message.value = "请输入密码"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val (_, user) = KrApi.login(acct, password.value)
            // mode is read again after the request returns, so its value at that moment decides
            // the admin check.
            if (mode.intValue == 1 && user.role != "admin") {
                // Reject a non-admin going through the admin channel — don't keep the token.
                KrApi.token = ""
                message.value = "该账号不是管理员，请切换为用户登录"
            } else {
                // Persist (or clear) the account + password based on the remember toggle.
                if (rememberPassword.value) {
                    KrApi.savedAccount = acct
                    KrApi.savedPassword = password.value
                    KrApi.rememberPwd = true
                } else {
                    // With remember off, any previously stored credentials are cleared through
                    // forgetPassword.
                    KrApi.forgetPassword()
                }
                onDone(user)
            }
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}

private fun sendCode(
    validPhone: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    message: MutableState<String?>,
    phone: MutableState<String>,
    smsHint: MutableState<String?>,
) {
    // A positive countdown, taken from the server's cooldown, blocks resending until the caller
    // brings it to zero.
    if (busy.value || countdown.intValue > 0) return
    if (!validPhone) {
        message.value = "请输入正确的 11 位手机号"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val resp = KrApi.sendSms(phone.value.trim(), "register")
            countdown.intValue = resp.cooldown
            // A devCode, when present, takes priority over every other hint. Otherwise
            // remainingSends of 0 selects the pause notice, and anything else reports the
            // cooldown, so a cooldown of 60 gives a 60-second message.
            smsHint.value = when {
                resp.devCode != null -> "联调验证码：${resp.devCode}（发送成功后 5 分钟内有效）"
                resp.remainingSends == 0 -> "验证码已发送，本次为第 3 次，校验未完成将暂停发送 60 分钟"
                else -> "验证码已发送，${resp.cooldown} 秒后可重新发送"
            }
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}

private fun doRegister(
    validPhone: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    message: MutableState<String?>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    onDone: (UserProfile) -> Unit,
) {
    if (busy.value) return
    val p = phone.value.trim()
    // validPhone is computed by the caller, while the trimmed phone value is what gets sent.
    if (!validPhone) {
        message.value = "请输入正确的 11 位手机号"
        return
    }
    // Passwords shorter than six characters are rejected here, before the confirmation comparison.
    if (password.value.length < 6) {
        message.value = "密码长度需为 6–32 位"
        return
    }
    if (password.value != confirm.value) {
        message.value = "两次输入的密码不一致"
        return
    }
    if (code.value.trim().isEmpty()) {
        message.value = "请输入短信验证码"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            // Both password and confirm are sent, together with the trimmed code.
            val (_, user) = KrApi.register(p, password.value, confirm.value, code.value.trim())
            onDone(user)
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}

/*
 * Shared Compose helpers for the app: a text field colour set, a centred empty-state hint, a
 * vertical spacer, a hairline divider and thin setters that each write one value into a Compose
 * state holder. The setters add no checks, so callers decide what is valid. switchLoginTab chains
 * several login setters to reset the login form in one call. Any composable reading these holders
 * recomposes after a setter writes to it.
 */


/** Shared colours for the app's text fields. */
@Composable
fun krFieldColors(): TextFieldColors =
    TextFieldDefaults.colors(
        focusedTextColor = KrColor.Mist.m200,
        unfocusedTextColor = KrColor.Mist.m200,
        focusedContainerColor = KrColor.Ink.i750,
        unfocusedContainerColor = KrColor.Ink.i750,
        cursorColor = KrColor.Gold.g500,
        focusedIndicatorColor = KrColor.Gold.g500,
        unfocusedIndicatorColor = KrColor.Semantic.strokeStrong,
        focusedLabelColor = KrColor.Gold.g400,
        unfocusedLabelColor = KrColor.Mist.m500,
    )

/** Centred placeholder text for empty lists and screens. */
@Composable
fun EmptyHint(text: String) {
    // The Box takes all available space, insets it by the xl spacing and centres its content both
    // ways.
    Box(Modifier.fillMaxSize().padding(KrSpace.xl), Alignment.Center) {
        // TextAlign.Center keeps wrapped lines centred too, since the Box only positions the text
        // block as a whole.
        Text(text, color = KrColor.Mist.m500, textAlign = TextAlign.Center, style = KrType.body)
    }
}

/**
 * Takes a plain Int and converts it to dp, so VSpace(8) inserts an 8 dp vertical gap.
 */
@Composable
fun VSpace(dp: Int) = Spacer(Modifier.height(dp.dp))

@Composable
fun Divider() = Box(
    Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(KrColor.Semantic.strokeHairline),
)

/** Interprets this Int as an ARGB colour value. */
fun Int.dpColor(): Color = Color(this)

// ── App state setters ───────────────────────────────────────
internal fun setAppProfile(it: MutableState<UserProfile>, u: UserProfile) {
    // Replaces the whole profile object rather than changing its fields, so readers see a new
    // value.
    it.value = u
}

/**
 * Tab and page indexes live in int state holders, written through intValue so no boxed Integer is
 * created.
 */
private fun setAppTab(it: MutableIntState, v: Int) { it.intValue = v }

private fun setAppPage(it: MutableIntState, v: Int) { it.intValue = v }

private fun setBattleRequest(it: MutableState<BattleRequest?>, v: BattleRequest?) { it.value = v }

private fun setActiveBattleRequest(it: MutableState<BattleRequest?>, v: BattleRequest?) { it.value = v }
private fun setSettleResult(it: MutableState<SettleResult?>, v: SettleResult?) { it.value = v }
private fun setSelectedMonster(it: MutableState<Monster?>, v: Monster?) { it.value = v }
private fun setAppMessage(it: MutableState<String?>, v: String?) { it.value = v }
private fun setAppRelease(it: MutableState<AppRelease?>, v: AppRelease?) { it.value = v }
/**
 * No clamping happens here, so keeping progress within a given range is up to callers.
 */
private fun setAppProgress(it: MutableFloatState, v: Float) { it.floatValue = v }
private fun setAppNotice(it: MutableState<String?>, v: String?) { it.value = v }

// ── Login screen state setters ──────────────────────────────
private fun setLoginTab(it: MutableIntState, v: Int) { it.intValue = v }
/**
 * These login fields are nullable strings, although switchLoginTab writes empty strings to the
 * register fields and null only to the messages.
 */
private fun setLoginMode(it: MutableState<String?>, v: String?) { it.value = v }
private fun setLoginUsername(it: MutableState<String?>, v: String?) { it.value = v }
private fun setLoginPassword(it: MutableState<String?>, v: String?) { it.value = v }
private fun setRegisterUsername(it: MutableState<String?>, v: String?) { it.value = v }
private fun setRegisterPassword(it: MutableState<String?>, v: String?) { it.value = v }
private fun setRegisterConfirm(it: MutableState<String?>, v: String?) { it.value = v }
private fun setLoginStep(it: MutableIntState, v: Int) { it.intValue = v }
private fun setLoginNotice(it: MutableState<String?>, v: String?) { it.value = v }
private fun setLoginError(it: MutableState<String?>, v: String?) { it.value = v }

/** Switches the login screen tab, returns to "login" mode and clears the form fields and messages. */
private fun switchLoginTab(
    n: Int,
    tab: MutableIntState,
    mode: MutableState<String?>,
    error: MutableState<String?>,
    registerUsername: MutableState<String?>,
    registerConfirm: MutableState<String?>,
    registerPassword: MutableState<String?>,
    notice: MutableState<String?>,
) {
    // The tab changes first, then the mode is forced back to "login" and the error, notice and
    // register fields are cleared. The login username and password keep their values.
    setLoginTab(tab, n)
    setLoginMode(mode, "login")
    setLoginError(error, null)
    setRegisterUsername(registerUsername, "")
    setRegisterConfirm(registerConfirm, "")
    setRegisterPassword(registerPassword, "")
    setLoginNotice(notice, null)
}
