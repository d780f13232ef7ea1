/*
 * Shared Compose helpers for the app: a text field colour set, a centred empty-state hint, a
 * vertical spacer, a hairline divider and thin setters that each write one value into a Compose
 * state holder. The setters add no checks, so callers decide what is valid. switchLoginTab chains
 * several login setters to reset the login form in one call. Any composable reading these holders
 * recomposes after a setter writes to it.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

/** Shared colours for the app's text fields. */
@Composable
fun krFieldColors(): TextFieldColors =
    TextFieldDefaults.colors(
        focusedTextColor = KrColor.Mist.M200,
        unfocusedTextColor = KrColor.Mist.M200,
        focusedContainerColor = KrColor.Ink.I750,
        unfocusedContainerColor = KrColor.Ink.I750,
        cursorColor = KrColor.Gold.G500,
        focusedIndicatorColor = KrColor.Gold.G500,
        unfocusedIndicatorColor = KrColor.Semantic.StrokeStrong,
        focusedLabelColor = KrColor.Gold.G400,
        unfocusedLabelColor = KrColor.Mist.M500,
    )

/** Centred placeholder text for empty lists and screens. */
@Composable
fun EmptyHint(text: String) {
    // The Box takes all available space, insets it by the xl spacing and centres its content both
    // ways.
    Box(Modifier.fillMaxSize().padding(KrSpace.xl), Alignment.Center) {
        // TextAlign.Center keeps wrapped lines centred too, since the Box only positions the text
        // block as a whole.
        Text(text, color = KrColor.Mist.M500, textAlign = TextAlign.Center, style = KrType.Body)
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
        .background(KrColor.Semantic.StrokeHairline),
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
