/*
 * Draws one hero card in a lazy list and handles taps on it. Tapping an unlocked hero selects it
 * and clears the hint; tapping a locked one keeps the selection and shows a hint with the required
 * and current level.
 */
package com.ixtetor.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun HeroItem(scope: LazyItemScope, index: Int, items: List<Hero>, profile: UserProfile, selectedHero: MutableState<String?>, hint: MutableState<String?>) {
                    // Precondition: index must lie within items.
                    val hero = items[index]
                    HeroCard(hero, hero.id == selectedHero.value, onClick = {
                        if (hero.unlocked) { selectedHero.value = hero.id; hint.value = null } else hint.value = "「${hero.name}」需 Lv.${hero.unlockLevel} 解锁（当前 Lv.${profile.level}）"
                    })
                }
