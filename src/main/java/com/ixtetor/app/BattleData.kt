/*
 * Immutable snapshot of one battle: rounds, both sides' current and maximum hit points, energy,
 * combo and status.
 */
package com.ixtetor.app

/**
 * All properties are val, so a changed state needs a new instance, such as one made with copy().
 */
data class BattleData(
    val id: String,
    val subject: String,
    val mode: String,
    val round: Int,
    val maxRounds: Int,
    val playerHp: Int,
    val maxPlayerHp: Int,
    val enemyHp: Int,
    val maxEnemyHp: Int,
    val enemyAtk: Int,
    val enemyDef: Int,
    val energy: Int,
    val maxEnergy: Int,
    val combo: Int,
    val status: String,
    val hero: BattleHero,
    val monster: BattleFoe,
    val skills: List<Skill>,
    val staminaLeft: Int
)
