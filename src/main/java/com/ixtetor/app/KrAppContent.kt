/*
 * Maps a route string to the screen to show and wires each screen's callbacks to the shared state
 * holders passed in. Screens move the app along only by writing those states. The prep, battle and
 * result branches read prepState, battleReqState and resultState, and draw nothing while theirs is
 * null. Logout and the profile reload after a battle run as coroutines in the given scope.
 */
package com.ixtetor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is a holder supplied by the caller, so writes made here
 * reach every other reader of the same holders.
 */
internal class KrAppContent(
    private val coroutineScope: CoroutineScope,
    private val profileState: MutableState<UserProfile?>,
    private val refreshKeyState: MutableIntState,
    private val guideState: MutableState<Boolean>,
    private val prepState: MutableState<Monster?>,
    private val preferredHeroState: MutableState<String>,
    private val lastBattleState: MutableState<BattleRequest?>,
    private val battleReqState: MutableState<BattleRequest?>,
    private val resultState: MutableState<SettleResult?>,
    private val tabState: MutableIntState,
) {
    /**
     * Any unknown route falls through to the main shell, which is drawn only while a profile is
     * loaded. After a battle settles, refreshKey is bumped and the profile is reloaded in the
     * background. "Again" replays the last request, or the fixed default pair when there is none,
     * with its source cleared.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, route: String) { when (route) {
        "boot" -> BootScreen()
        "guide" -> OnboardingScreen(
            onDone = { KrApi.onboarded = true; guideState.value = false; tabState.intValue = 0 }
        )
        "login" -> LoginScreen(
            onDone = { p ->
                profileState.value = p
                refreshKeyState.intValue++
            }
        )
        "prep" -> prepState.value?.let { m ->
            PreBattleScreen(
                monster = m,
                initialHeroId = preferredHeroState.value,
                onBack = { prepState.value = null },
                onStart = { heroId ->
                    preferredHeroState.value = heroId
                    prepState.value = null
                    BattleRequest(m.id, heroId).also {
                        // Kept so the result screen's retry can replay this battle.
                        lastBattleState.value = it
                        // Supplies the request that the battle branch reads.
                        battleReqState.value = it
                    }
                }
            )
        }
        "battle" -> battleReqState.value?.let { req ->
            BattleScreen(
                monsterId = req.monsterId,
                heroId = req.heroId,
                source = req.source,
                onQuit = { battleReqState.value = null },
                onSettled = { r ->
                    resultState.value = r
                    battleReqState.value = null
                    refreshKeyState.intValue++
                    coroutineScope.launch { LoadProfileAction(profileState).execute() }
                }
            )
        }
        "result" -> resultState.value?.let { r ->
            ResultScreen(
                result = r,
                onBack = { resultState.value = null; refreshKeyState.intValue++ },
                onAgain = {
                    val last = lastBattleState.value ?: BattleRequest("decimal", "newton")
                    resultState.value = null
                    battleReqState.value = last.copy(source = null)
                }
            )
        }
        else -> profileState.value?.let { me ->
            // Each login or settled battle increments refreshKeyState, so MainShell receives a new
            // refreshKey, for example 3 becomes 4.
            // onPrepare also clears any pending battle request, leaving only the prep monster set.
            // onLogout launches LogoutAction, which nulls the profile so this branch then renders
            // nothing.
            MainShell(
                profile = me,
                tab = tabState.intValue,
                refreshKey = refreshKeyState.intValue,
                onTab = { tabState.intValue = it },
                onPrepare = { m, heroId ->
                    preferredHeroState.value = heroId
                    prepState.value = m
                    battleReqState.value = null
                },
                onStartBattle = { req ->
                    lastBattleState.value = req
                    battleReqState.value = req
                },
                onReplayGuide = {
                    guideState.value = true
                },
                onProfileUpdated = { p ->
                    profileState.value = p
                    refreshKeyState.intValue++
                },
                onLogout = {
                    coroutineScope.launch { LogoutAction(profileState, tabState).execute() }
                }
            )
        }
    }}
}
