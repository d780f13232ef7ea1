package com.ixtetor.app

/** Request that begins a battle against a monster with a hero. */
data class BattleRequest(
    val monsterId: String,
    val heroId: String,
    val source: String? = null,
)
