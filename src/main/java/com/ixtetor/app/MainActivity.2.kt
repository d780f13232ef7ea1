/*
 * Shows one of five tab screens in an animated area, with the tab bar pinned below it and
 * EyeCareGuard emitted after it. The caller owns `tab`, `profile` and `refreshKey`, and receives
 * changes through the callbacks.
 */
package com.ixtetor.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
                (fadeIn(tween(140)) + slideInVertically(tween(220)) { it / 24 }) togetherWith fadeOut(tween(90))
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
