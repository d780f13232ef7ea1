/*
 * Immutable record of a battle monster, including its Double difficulty value.
 */
package com.ixtetor.app

data class BattleFoe(val id: String, val name: String, val avatar: String, val color: String, val core: String, val difficulty: Double)
