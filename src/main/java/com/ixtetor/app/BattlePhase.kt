/*
 * Four battle phases; the enum is private, so only code in this file can use it.
 */
package com.ixtetor.app

private enum class BattlePhase { LOADING, PICK, QUESTION, FEEDBACK }
