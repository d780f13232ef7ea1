/*
 * Immutable record of one ranking row; data class equality compares all nine fields.
 */
package com.ixtetor.app

data class RankRow(val id: String, val nickname: String, val exp: Int, val cp: Int, val si: Int, val st: Int, val stage: String, val level: Int, val me: Boolean)
