package com.ixtetor.app

/** A battle question. */
data class BattleQuestion(
    val id: String,
    val subject: String,
    val stem: String,
    val options: List<String>,
    val qtype: String,
    val degraded: Boolean,
    val difficulty: Double,
    val knowledge: String,
    val limitSeconds: Int,
)
