/*
 * Immutable record that pairs a chosen Skill with a BattleQuestion.
 */
package com.ixtetor.app

data class SkillPick(
    val seq: Int, val round: Int, val skill: Skill,
    val question: BattleQuestion, val reused: Boolean,
)
