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
  var profile by remember { mutableStateOf<UserProfile?>(null) }
  var booting by remember { mutableStateOf(true) }
  var tab by remember { mutableIntStateOf(0) }
  // Incremented when leaving the result screen through home, and passed to MainShell so it can
  // react to the change.
  var refreshKey by remember { mutableIntStateOf(0) }
  var battleReq by remember { mutableStateOf<BattleRequest?>(null) }
  // Copied from each prep-started battle so "again" can reopen prep with the same monster. The
  // review path sets only battleReq, so "again" after a review replays the previous prep battle.
  // If there was none, onAgain is null.
  var lastBattle by remember { mutableStateOf<BattleRequest?>(null) }
  var result by remember { mutableStateOf<SettleResult?>(null) }
  var prep by remember { mutableStateOf<Monster?>(null) }
  var preferredHero by remember { mutableStateOf("newton") }
  // True until onboarding is finished, and set back to true by onReplay.
  var guide by remember { mutableStateOf(!KrApi.onboarded) }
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

  // The first true condition wins. When a battle reports its result, result is set but battleReq
  // stays non-null until onExit clears it, so the route stays "battle" until the player exits.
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
      transitionSpec = { (fadeIn(tween(220)) + slideInVertically(tween(220)) { it / 18 }).togetherWith(fadeOut(tween(90))) },
      label = "route",
    ) { r ->
      when (r) {
        "boot" -> BootScreen()
        "login" -> LoginScreen { profile = it }
        "guide" -> OnboardingScreen { KrApi.onboarded = true; guide = false; tab = 0 }
        "prep" -> PrepScreen(prep!!,
          onStart = { monster, chosen -> preferredHero = chosen; battleReq = BattleRequest(monster, chosen); lastBattle = BattleRequest(monster, chosen); prep = null },
          onBack = { prep = null })
        "battle" -> BattleScreen(battleReq!!, result = { result = it }, onExit = { battleReq = null })
        "result" -> ResultScreen(result!!.won, result!!.breakdown, onAgain = lastBattle?.let { req ->
          { result = null; prep = req.monster; battleReq = null }
        }, onHome = { result = null; refreshKey++ })
        else -> MainShell(scope, profile!!,
          tab = tab, setTab = { tab = it },
          refreshKey = refreshKey,
          onStartBattle = { monster -> prep = monster },
          onReview = { battleReq = CatchupBattleRequest; preferredHero = "einstein" },
          onLogout = { KrApi.token = ""; profile = null },
          onReplay = { guide = true }, onStartPractice = { tab = 1 })
      }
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
        title = { Text("发现新版 ${u.version}（${u.versionCode}）", fontWeight = FontWeight.Bold) },
        text = {
          Column {
            val md = u.releaseNotesMd
            // Blank release notes fall back to a current-to-latest version line. Long notes scroll
            // inside a 240 dp cap.
            if (md.isNotBlank()) {
              Text(md, color = KrText2, fontSize = KrFont.sm, lineHeight = KrFont.sm * 1.55f,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()))
            } else {
              Text("当前 ${KrUpdate.currentVersion(ctx)} → 最新 ${u.version}",
                color = KrText2, fontSize = KrFont.sm)
            }
            if (updateBusy.value) {
              Spacer(Modifier.height(10.dp))
              LinearProgressIndicator(progress = { updateProgress.floatValue },
                color = KrAzure, trackColor = KrBorder,
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)))
              // The fraction is truncated, so 0.437 displays as 43%.
              Text("${(updateProgress.floatValue * 100).toInt()}%",
                color = KrText2, fontSize = KrFont.xs)
            }
            updateError.value?.let {
              Spacer(Modifier.height(6.dp))
              Text(it, color = Color(0xFFFF8A8A), fontSize = KrFont.xs)
            }
          }
        },
        containerColor = KrColor.Ink.I800,
        titleContentColor = KrColor.Paper.P100,
        textContentColor = KrColor.Mist.M400,
      )
    }
  }
}

private val KrSubRanks = listOf("Ⅰ","Ⅱ","Ⅲ","Ⅳ","Ⅴ","Ⅵ")

@Composable
private fun BootScreen() {
  Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
    val br = rememberInfiniteTransition()
    // Glow swings from 0.3 to 0.9 over 1400 ms, then reverses, repeating for as long as the boot
    // screen is shown.
    KingIcon(56.dp, glow = br.animateFloat(0.3f, 0.9f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), "bg").value, shine = true)
    Spacer(Modifier.height(18.dp))
    Text("正在召集霸王", color = KrText2, fontSize = KrFont.sm, fontWeight = FontWeight.Black)
  }
}

// ── 登录 / 注册 ─────────────────────────────────────────────────
private val InputSurface = Color(0xFF122034)
private val InputBorder = Color(0xFF17324E)
private val InputCursor = Color(0xFFC6DAF0)
