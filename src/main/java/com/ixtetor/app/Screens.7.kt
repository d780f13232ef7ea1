/*
 * Shows the wrong-answer list as a scrollable screen. Entries are loaded through KrApi.wrongbook()
 * whenever refreshKey or an internal retry counter changes, and the screen then shows an error
 * box, an empty-state message, or one panel per entry. Tapping a panel expands it to show the
 * options and the explanation, and tapping an option on an unmastered entry hands the screen's
 * state holders to doReview. Only one panel is open at a time. Review feedback is stored with the
 * item id, so it appears only under the entry it belongs to.
 */
package com.ixtetor.app

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

@Composable
fun WrongbookScreen(refreshKey: Int, onRetryBattle: (BattleRequest) -> Unit) {
    // Holds the last successfully loaded list; a failed reload leaves it unchanged, and the error
    // branch hides it.
    val items = remember { mutableStateOf<List<WrongItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button so the load effect runs again even when refreshKey has not
    // changed.
    val retryKey = remember { mutableIntStateOf(0) }
    // Id of the single expanded entry, or null when every panel is collapsed.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Pairs an item id with its review result, so one result is shown under at most one entry.
    val reviewFeedback = remember { mutableStateOf<Pair<String, ReviewResult>?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever either key changes, which cancels any load still in progress.
    // The error is cleared first, so during a retry the list or the empty state is shown until the
    // call returns.
    LaunchedEffect(refreshKey, retryKey.intValue) {
        error.value = null
        try {
            items.value = KrApi.wrongbook()
        } catch (e: Exception) {
            // An exception with a null message leaves error null, so that failure falls through to
            // the list or the empty state instead of the error box.
            error.value = e.message
        }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(title = "错题本", subtitle = "连续答对 2 次自动掌握，答错则重新累积")
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            when {
                // The error takes precedence over any loaded items, and the retry callback bumps
                // retryKey to relaunch the load.
                error.value != null -> ErrorBox(error.value!!) { retryKey.intValue += 1 }
                items.value.isEmpty() -> Box(modifier = Modifier.fillMaxWidth().padding(top = KrSpace.xxxl), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("尚无错题", color = KrColor.Mist.m300, style = KrType.title)
                        Spacer(Modifier.height(KrSpace.sm))
                        Text("先去战场历练一番吧", color = KrColor.Mist.m500, style = KrType.caption)
                    }
                }
                else -> {
                    // Counts entries not yet mastered. For example, 5 entries with 2 mastered give
                    // "待复习 3 题 · 已掌握 2 题".
                    val pending = items.value.count { !it.mastered }
                    Text(
                        "待复习 $pending 题 · 已掌握 ${items.value.size - pending} 题",
                        modifier = Modifier.padding(vertical = KrSpace.sm),
                        color = KrColor.Mist.m500,
                        style = KrType.caption,
                    )
                    // The battle button appears only when at least one entry is still pending, and
                    // it passes a fixed BattleRequest to the caller.
                    if (pending > 0) {
                        GoldButton("用错题开战") { onRetryBattle(BattleRequest("decimal", "newton", "wrongbook")) }
                        Spacer(Modifier.height(KrSpace.md))
                    }
                    items.value.forEach { w ->
                        val subjectColor = subjectColor(w.subject)
                        val open = expanded.value == w.id
                        // Feedback is non-null only when the stored pair belongs to this entry.
                        val feedback = reviewFeedback.value?.takeIf { it.first == w.id }?.second
                        KrPanel(
                            modifier = Modifier.fillMaxWidth()
                                .padding(bottom = KrSpace.md)
                                .clickable {
                                    // Tapping an open panel collapses it; tapping a closed one
                                    // opens it and collapses whichever entry was open before.
                                    expanded.value = if (open) null else w.id
                                    // Opening a panel clears any earlier result, so feedback from
                                    // a previous review is never shown on a fresh expand.
                                    if (!open) reviewFeedback.value = null
                                },
                            borderColor = if (w.mastered) KrColor.Signal.success.copy(alpha = 0.35f) else KrColor.Semantic.strokeHairline
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Tag(subjectLabel(w.subject), subjectColor)
                                Spacer(Modifier.width(KrSpace.sm))
                                Text("错 ${w.wrongCount} 次", color = KrColor.Signal.danger, style = KrType.caption)
                                Spacer(Modifier.weight(1f))
                                if (w.mastered) {
                                    Tag("已掌握", KrColor.Signal.success)
                                } else {
                                    Text("掌握 ${w.mastery}%", color = KrColor.Gold.g400, style = KrType.caption)
                                }
                            }
                            Spacer(Modifier.height(KrSpace.sm))
                            Text(w.stem, color = KrColor.Mist.m200, style = KrType.body)
                            if (!w.mastered) {
                                Spacer(Modifier.height(4.dp))
                                // Mastery is treated as a percentage and scaled to a fraction, so
                                // a mastery of 40 fills 0.4 of the bar.
                                RowProgress(w.mastery / 100f, KrColor.Gold.g600)
                            }
                            if (open) {
                                Spacer(Modifier.height(KrSpace.sm))
                                w.options.forEachIndexed { i, opt ->
                                    val isCorrectReveal = i == w.answer
                                    val isWrongPick = feedback?.correctIndex == i
                                    // Until feedback exists, the answer option keeps the neutral
                                    // color, so the answer is not revealed before a review.
                                    val color = when {
                                        feedback != null && isCorrectReveal -> KrColor.Signal.success
                                        isWrongPick -> KrColor.Gold.g400
                                        else -> KrColor.Mist.m500
                                    }
                                    // Options respond to taps only for unmastered entries with no
                                    // result yet, which allows one review per expand.
                                    val canReview = !w.mastered && feedback == null
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 3.dp)
                                            .clip(RoundedCornerShape(KrRadius.sm))
                                            .clickable(enabled = canReview) {
                                                // Passes the coroutine scope and the shared state
                                                // holders, together with this entry and the tapped
                                                // index, to doReview.
                                                doReview(scope, submitting, reviewFeedback, items, error, w, i)
                                            }
                                            .padding(horizontal = 6.dp, vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Adds the index to 'A' to label each option, so index 2
                                        // shows as "C".
                                        Text("${'A' + i}", modifier = Modifier.width(22.dp), color = color, style = KrType.small.copy(fontWeight = FontWeight.Bold))
                                        Text(opt, color = if (feedback != null && isCorrectReveal) KrColor.Signal.success else KrColor.Mist.m400, style = KrType.small)
                                    }
                                }
                                Spacer(Modifier.height(KrSpace.xs))
                                Text("解析：${w.explain}", color = KrColor.Mist.m500, style = KrType.caption)
                                if (feedback != null) {
                                    Spacer(Modifier.height(KrSpace.sm))
                                    // For a correct answer, the message shows the streak out of
                                    // the two needed for mastery. For a wrong one, it shows the
                                    // mastery value that was returned.
                                    val msg = if (feedback.correct) {
                                        "答对 · 连续 ${feedback.streak}/2 · 掌握 ${feedback.mastery}%"
                                    } else {
                                        "答错 · 掌握度回落至 ${feedback.mastery}%"
                                    }
                                    Text(msg, color = if (feedback.correct) KrColor.Signal.success else KrColor.Signal.danger, style = KrType.caption.copy(fontWeight = FontWeight.SemiBold))
                                    // Shown in addition to the result line when the review result
                                    // marks the entry as mastered.
                                    if (feedback.mastered) {
                                        Text("已掌握，移出复习队列", color = KrColor.Signal.success, style = KrType.caption)
                                    }
                                } else if (!w.mastered) {
                                    Spacer(Modifier.height(KrSpace.xs))
                                    Text("点选答案进行复习（答对 2 次即掌握）", color = KrColor.Mist.m600, style = KrType.caption)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(KrSpace.xl))
                }
            }
        }
    }
}

private fun format1(v: Double): String = String.format("%.1f", v)
