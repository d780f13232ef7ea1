/*
 * Holds the outcome of one answered question, from whether it was right and which index was chosen
 * to damage, combo, energy, both health totals, round progress and per-key cooldowns.
 */
package com.ixtetor.app

/**
 * Only mastery may be null, and only cooldowns and skills have defaults, empty, so a caller may
 * leave them out but must supply every other field.
 */
data class AnswerResult(
    val correct: Boolean,
    val correctIndex: Int,
    val explain: String,
    val chosen: Int,
    val timeout: Boolean,
    val qRatio: Double,
    val qLabel: String,
    val qDeal: Double,
    val qTake: Double,
    val damage: Int,
    val damageTaken: Int,
    val siGain: Int,
    val combo: Int,
    val maxCombo: Int,
    val energy: Int,
    val playerHp: Int,
    val enemyHp: Int,
    val maxPlayerHp: Int,
    val maxEnemyHp: Int,
    val finished: Boolean,
    val answeredCount: Int,
    val round: Int,
    val maxRounds: Int,
    val mastery: Int?,
    val mastered: Boolean,
    val cooldowns: Map<String, Int> = emptyMap(),
    val skills: List<Skill> = emptyList()
)
