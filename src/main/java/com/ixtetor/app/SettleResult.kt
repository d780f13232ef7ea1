/*
 * Holds the figures reported when a battle is settled, as one immutable value with no logic of its
 * own.
 */
package com.ixtetor.app

/**
 * nextExp and nextName are nullable, so readers must handle their absence.
 */
data class SettleResult(
    val win: Boolean,
    val star: Int,
    val expGain: Int,
    val siGain: Int,
    val coinGain: Int,
    val correct: Int,
    val total: Int,
    val accuracy: Double,
    val hpLeft: Int,
    val maxPlayerHp: Int,
    val maxCombo: Int,
    val levelUp: Boolean,
    val stageUp: Boolean,
    val stageName: String,
    val level: Int,
    val nextExp: Int?,
    val nextName: String?,
    val toNext: Int,
    val wrongOpen: Int,
)
