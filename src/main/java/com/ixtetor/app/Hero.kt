package com.ixtetor.app

/**
 * Hero. [skills] defaults to an empty list, and works, affinityNote and grade to empty text.
 */
data class Hero(
    val id: String,
    val name: String,
    val en: String,
    val life: String,
    val field: String,
    val mainSubject: String,
    val subSubject: String,
    val rating: Map<String, String>,
    val hpCoef: Double,
    val atkCoef: Double,
    val speed: Double,
    val role: String,
    val subject: String,
    val school: String,
    val avatar: String,
    val color: String,
    val motto: String,
    val intro: String,
    val unlockLevel: Int,
    val unlocked: Boolean,
    val extended: Boolean,
    val unlock: String?,
    val skills: List<Skill> = emptyList(),
    val works: String = "",
    val affinityNote: String = "",
    val grade: String = "",
)
