/*
 * Refreshes the shared profile from KrApi.me, keeping the old value whenever that call throws.
 */
package com.ixtetor.app

import androidx.compose.runtime.MutableState

internal class LoadProfileAction(
    private val profileState: MutableState<UserProfile?>,
) {
    suspend fun execute() {
        try {
            profileState.value = KrApi.me()
        } catch (t: Exception) {
            // A failed refresh keeps the current profile
        }
    }
}
