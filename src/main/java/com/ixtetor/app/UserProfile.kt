/*
 * Groups a user's account and progress fields into one immutable value with generated equality and
 * copy.
 */
package com.ixtetor.app

data class UserProfile(
    val id: String,
    val phone: String,
    val nickname: String,
    val role: String,
    val minor: Boolean,
    val avatar: String?,
    val lastLoginAt: String?,
    val exp: Int,
    val level: Int,
    val coins: Int,
    val stamina: Int,
    val staminaMax: Int,
    val battles: Int,
    val wins: Int,
    val cpTotal: Int,
    val stageName: String,
    val stageIndex: Int,
    val stageLevels: String,
    val nextExp: Int?,
    val nextName: String?,
    val toNext: Int,
    val levelExp: Int,
    val levelNeed: Int
)
