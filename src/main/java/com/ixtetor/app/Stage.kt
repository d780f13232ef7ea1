/*
 * Holds one stage's fields as an immutable value with generated equals, copy and toString.
 */
package com.ixtetor.app

data class Stage(
    val id: String,
    val name: String,
    val levels: String,
    val minLevel: Int,
    val exp: Int,
    val city: String,
    val index: Int,
    val reached: Boolean,
    val current: Boolean,
    val requirement: String,
    val maxLevel: Int = 0
)
