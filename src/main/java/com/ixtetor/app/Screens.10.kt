/*
 * Runs one battle's turn cycle against KrApi through the phases PICK, QUESTION and FEEDBACK.
 * chooseSkill asks the server for a SkillPick and moves to QUESTION. submitAnswer sends the chosen
 * answer and copies the server's HP, energy, combo and cooldowns into Compose state, then moves to
 * FEEDBACK. next either settles a finished battle or resets the per-turn state and returns to
 * PICK. All three share busyState so only one request is in flight, and each returns silently when
 * dataState is null.
 */
package com.ixtetor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Battle ──────────────────────────────────────────────────────────────────

private fun chooseSkill(scope: CoroutineScope,
                        dataState: MutableState<BattleData?>,
                        busyState: MutableState<Boolean>,
                        energyState: MutableIntState,
                        phaseState: MutableState<BattlePhase>,
                        pickState: MutableState<SkillPick?>,
                        feedbackState: MutableState<AnswerResult?>,
                        selectedState: MutableIntState,
                        showExplainState: MutableState<Boolean>,
                        errorState: MutableState<String?>,
                        skill: Skill) {
    val data = dataState.value ?: return
    // A skill is rejected while busy, when unusable, on cooldown, short of energy, or outside
    // PICK; for example, energy 3 against a skill costing 5 does nothing.
    if (busyState.value || !skill.usable || skill.cooldownLeft > 0 || energyState.intValue < skill.energy
        || phaseState.value != BattlePhase.PICK) return
    // Busy is set before launching, so a second tap before the coroutine runs is rejected.
    busyState.value = true
    scope.launch {
        try {
            val pick = KrApi.pickSkill(data.id, skill.id)
            pickState.value = pick
            // Clears the previous turn's feedback, selection (-1 means none) and explanation so
            // the question starts fresh.
            feedbackState.value = null; selectedState.intValue = -1; showExplainState.value = false
            phaseState.value = BattlePhase.QUESTION
        } catch (e: Exception) { errorState.value = e.message }
        // Busy is cleared after success or failure; on failure the phase stays PICK.
        busyState.value = false
    }
}

private fun submitAnswer(scope: CoroutineScope,
                         dataState: MutableState<BattleData?>,
                         pickState: MutableState<SkillPick?>,
                         busyState: MutableState<Boolean>,
                         feedbackState: MutableState<AnswerResult?>,
                         selectedState: MutableIntState,
                         playerHpState: MutableIntState,
                         enemyHpState: MutableIntState,
                         energyState: MutableIntState,
                         comboState: MutableIntState,
                         skillsState: MutableState<List<Skill>>,
                         phaseState: MutableState<BattlePhase>,
                         errorState: MutableState<String?>,
                         choice: Int, elapsed: Long) {
    val data = dataState.value ?: return
    val pick = pickState.value ?: return
    // Non-null feedback means this question was already answered, which blocks a double
    // submission.
    if (busyState.value || feedbackState.value != null) return
    busyState.value = true
    scope.launch {
        try {
            val result = KrApi.answer(data.id, pick.seq, choice, elapsed)
            selectedState.intValue = choice
            feedbackState.value = result
            playerHpState.intValue = result.playerHp
            enemyHpState.intValue = result.enemyHp
            energyState.intValue = result.energy
            comboState.intValue = result.combo
            // Usability is recomputed from the server's cooldowns, and a skill missing from the
            // map counts as cooldown 0; with cd 0, energy 4 and cost 3 it is usable, while cd 2 is
            // not.
            skillsState.value = skillsState.value.map { s ->
                val cd = result.cooldowns[s.id] ?: 0
                s.copy(cooldownLeft = cd, usable = cd == 0 && result.energy >= s.energy)
            }
            phaseState.value = BattlePhase.FEEDBACK
        } catch (e: Exception) { errorState.value = e.message; phaseState.value = BattlePhase.PICK }
        busyState.value = false
    }
}

private fun next(scope: CoroutineScope,
                 feedbackState: MutableState<AnswerResult?>,
                 dataState: MutableState<BattleData?>,
                 busyState: MutableState<Boolean>,
                 onSettled: (SettleResult) -> Unit,
                 errorState: MutableState<String?>,
                 pickState: MutableState<SkillPick?>,
                 selectedState: MutableIntState,
                 showExplainState: MutableState<Boolean>,
                 roundState: MutableIntState,
                 phaseState: MutableState<BattlePhase>) {
    val f = feedbackState.value ?: return
    val data = dataState.value ?: return
    if (f.finished) {
        // Busy blocks repeated taps while settling.
        busyState.value = true
        scope.launch {
            // busy is only cleared when settling fails
            try { onSettled(KrApi.settle(data.id)) } catch (e: Exception) { errorState.value = e.message; busyState.value = false }
        }
    } else {
        // Nulling the pick also makes submitAnswer return early until a new skill is chosen.
        pickState.value = null; feedbackState.value = null; selectedState.intValue = -1; showExplainState.value = false
        // The round comes from the server feedback; round 3 becomes 4.
        roundState.intValue = f.round + 1
        phaseState.value = BattlePhase.PICK
    }
}
