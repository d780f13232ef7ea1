/*
 * Signs out via KrApi, then clears the shared profile and returns to tab 0.
 */
package com.ixtetor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LogoutAction(
    private val profileState: MutableState<UserProfile?>,
    private val tabState: MutableIntState,
) {
    suspend fun execute() {
        // A throw here leaves the profile and the tab untouched.
        KrApi.logout()
        profileState.value = null
        tabState.intValue = 0
    }
}
