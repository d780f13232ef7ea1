package com.ixtetor.app

/** 雾兽（图鉴与战前准备）；seen 为已遭遇，defeated 为击败次数。 */
data class Monster(
    val id: String,
    val name: String,
    val subject: String,
    val core: String,
    val hp: Int,
    val difficulty: Double,
    val avatar: String,
    val color: String,
    val desc: String,
    val seen: Boolean,
    val defeated: Int,
)
