/*
 * Reads and writes the wrong-answer book's Compose state through small helpers and sends a quick
 * re-answer: a busy flag gates the request, the result is stored with the item id and merged into
 * the list, and failures go to the error state.
 */
package com.ixtetor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun wrongbookItems(state: MutableState<List<WrongItem>>): List<WrongItem> = state.value

private fun wrongbookError(state: MutableState<String?>): String? = state.value

private fun wrongbookIndex(state: MutableIntState): Int = state.intValue

private fun wrongbookText(state: MutableState<String>): String = state.value

private fun wrongbookReview(state: MutableState<Pair<String, ReviewResult>?>) = state.value

private fun wrongbookBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setWrongbookBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ==================================================================
// 错题本 WrongbookScreen — 列表 + 内嵌快速再答
// ==================================================================
private fun doReview(scope: CoroutineScope, busy: MutableState<Boolean>, review: MutableState<Pair<String, ReviewResult>?>, items: MutableState<List<WrongItem>>, error: MutableState<String?>, item: WrongItem, choice: Int) {
    // The flag is set before the coroutine launches, so a repeat tap is dropped while a request is
    // in flight.
    if (wrongbookBusy(busy)) return
    setWrongbookBusy(busy, true)
    scope.launch {
        try {
            val result = KrApi.reviewWrong(item.id, choice)
            setWrongbookReview(review, item.id to result)
            // Only the item with a matching id takes the server's counts, and a new list is built
            // rather than edited in place.
            val updated = wrongbookItems(items).map {
                if (it.id == item.id)
                    it.copy(wrongCount = result.wrongCount, streak = result.streak, mastery = result.mastery, mastered = result.mastered)
                else it
            }
            setWrongbookItems(items, updated)
        } catch (e: Exception) { setWrongbookError(error, e.message) }
        // This runs after success or a caught exception, so another answer can be sent.
        setWrongbookBusy(busy, false)
    }
}
