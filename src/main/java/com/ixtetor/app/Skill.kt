/*
 * Describes a skill as an immutable value whose cooldown state defaults to ready.
 */
package com.ixtetor.app

/**
 * Every field is a val, so a cooldown update means building a new instance, for example with
 * copy().
 */
data class Skill(
    val id: String, val name: String, val type: String,
    val subject: String,
    val qtype: String,
    val ratio: Double,
    val energy: Int,
    val cooldown: Int,                // 冷却回合数
    val effect: String,
    val desc: String,
    val cooldownLeft: Int = 0,        // 剩余冷却回合数
    val usable: Boolean = true,
)
