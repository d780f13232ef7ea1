/*
 * Immutable outcome of one review answer; data class equality compares all seven fields.
 */
package com.ixtetor.app

data class ReviewResult(val correct: Boolean, val correctIndex: Int, val explain: String, val wrongCount: Int, val mastery: Int, val mastered: Boolean, val streak: Int)
