/*
 * Shows a single label-and-value row and provides one-line helpers that either assign a new value
 * to a Compose state holder passed in by the caller or read the current value back out. The file
 * keeps no state of its own: every helper acts only on the holder it receives. Writes trigger
 * recomposition of whatever read that holder, and reads done during composition subscribe the
 * caller to later writes. Most helpers are private to this file; the query and search setters are
 * internal and so can be called anywhere in the module.
 */
package com.ixtetor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrType

// A row that displays a labelled result value, and a set of small helpers that
// write or read state for the home, path, codex, wrongbook and battle screens.
@Composable
fun ResultStat(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right, and Top alignment
    // keeps both tops level when one of them wraps onto more lines.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The label uses the muted shade and the small type style.
        Text(label, color = KrColor.Mist.m500, style = KrType.small)
        // Copying the body style and changing only the weight keeps its size and line height, so
        // values stay aligned with body text.
        Text(value, color = KrColor.Mist.m200, style = KrType.body.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * The holder only registers assignments to value, so a changed list becomes visible only when a
 * new list reference is passed in here.
 */
private fun setHomeHeroes(state: MutableState<List<Hero>>, value: List<Hero>) { state.value = value }
private fun setHomeMonsters(state: MutableState<List<Monster>>, value: List<Monster>) { state.value = value }
/**
 * This setter is internal rather than private, so other files in the module can update the query
 * through it.
 */
internal fun setHomeQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setHomeFilter(state: MutableState<String>, value: String) { state.value = value }
internal fun setHomeSearch(state: MutableState<String>, value: String) { state.value = value }
/**
 * Writing intValue stores the primitive directly without boxing it into an object.
 */
private fun setHomeLevel(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * A read made inside composition links the caller to this holder, so a later colour change
 * recomposes it.
 */
private fun heroCardColor(state: State<Color>): Color = state.value
private fun heroCardBorderColor(state: State<Color>): Color = state.value
private fun setPathStages(state: MutableState<List<Stage>>, value: List<Stage>) { state.value = value }
private fun setPathRankBoard(state: MutableState<RankBoard>, value: RankBoard) { state.value = value }
private fun setPathTitle(state: MutableState<String>, value: String) { state.value = value }
/**
 * The value is stored unchecked, so an index of -1 is kept exactly as given.
 */
private fun setPathIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setPathSelected(state: MutableState<String>, value: String) { state.value = value }
private fun setPathPage(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * This float is returned unclamped, so any range limits depend on whatever wrote it.
 */
private fun stageTrailProgress(state: State<Float>): Float = state.value
private fun stageTrailAlpha(state: State<Float>): Float = state.value
private fun setCodexHeroes(state: MutableState<List<Hero>>, value: List<Hero>) { state.value = value }
private fun setCodexMonsters(state: MutableState<List<Monster>>, value: List<Monster>) { state.value = value }
private fun setCodexQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setCodexTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCodexFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setWrongItems(state: MutableState<List<WrongItem>>, value: List<WrongItem>) { state.value = value }
private fun setWrongQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setWrongTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setWrongFilter(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the pending review pair.
 */
private fun setWrongReview(state: MutableState<Pair<String, ReviewResult>?>, value: Pair<String, ReviewResult>?) { state.value = value }
/**
 * Passing null clears the battle data rather than leaving the old value in place.
 */
private fun setBattleData(state: MutableState<BattleData?>, value: BattleData?) { state.value = value }
private fun setBattleLog(state: MutableState<String>, value: String) { state.value = value }
private fun setBattlePhase(state: MutableState<BattlePhase>, value: BattlePhase) { state.value = value }
private fun setBattleSkills(state: MutableState<List<Skill>>, value: List<Skill>) { state.value = value }
private fun setBattleHp(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleEnergy(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleTurn(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleCombo(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Passing null means no skill is picked.
 */
private fun setBattlePick(state: MutableState<SkillPick?>, value: SkillPick?) { state.value = value }
private fun setBattleAnswer(state: MutableState<AnswerResult?>, value: AnswerResult?) { state.value = value }
private fun setBattleSelected(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Writing floatValue stores the primitive float without boxing.
 */
private fun setBattleShake(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setBattleRound(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleScore(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleStreak(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * The timer is stored as given: a countdown from 1 that subtracts 1 twice ends at -1.
 */
private fun setBattleTimer(state: MutableIntState, value: Int) { state.intValue = value }
