/*
 * Immutable record of one missed question: its content and answer index, plus review counters,
 * mastery flags and an optional next-review time.
 */
package com.ixtetor.app

data class WrongItem(
    val id: String,
    val questionId: String,
    val subject: String,
    val stem: String,
    val options: List<String>,
    val answer: Int,
    val explain: String,
    val qtype: String,
    val knowledge: String,
    val wrongCount: Int,
    val streak: Int,
    val mastery: Int,
    val mastered: Boolean,
    val nextReviewAt: String?,
)
