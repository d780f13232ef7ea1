/*
 * Immutable hero record: identity, display fields, subjects, role, and Double atkCoef and hpCoef.
 */
package com.ixtetor.app

data class BattleHero(val id: String, val name: String, val avatar: String, val color: String, val subject: String, val mainSubject: String, val role: String, val atkCoef: Double, val hpCoef: Double)
