/*
 * Immutable per-subject record; accuracy is passed in rather than derived from attempts and
 * correct.
 */
package com.ixtetor.app

data class SubjectStat(
    val id: String,
    val name: String,
    val scene: String,
    val colorHex: String,
    val field: String,
    val si: Int,
    val cp: Int,
    val attempts: Int,
    val correct: Int,
    val accuracy: Double
)
