/*
 * Shows a codex of heroes and monsters. A LaunchedEffect keyed on userId and a retry counter
 * fetches both lists through KrApi into remembered state. The screen then draws either an error
 * box or two sections: a two-column grid of hero cards and a stacked list of monster panels.
 * CodexHeroCard holds no state of its own. It gets an open flag and a click callback from the
 * screen, which keeps the single selectedHero id.
 */
package com.ixtetor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

@Composable
fun CodexScreen(userId: Int) {
    // Both lists start empty, so the top bar shows zero counts until the first fetch finishes.
    var heroes by remember { mutableStateOf(listOf<Hero>()) }
    var monsters by remember { mutableStateOf(listOf<Monster>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter only serves as an effect key. Incrementing it from the error box restarts the
    // fetch.
    var retry by remember { mutableIntStateOf(0) }
    var selectedHero by remember { mutableStateOf<String?>(null) }
    // Changing userId or retry cancels any running fetch and starts a new one. Clearing error
    // first hides the error box while the new attempt runs.
    LaunchedEffect(userId, retry) {
        error = null
        // The two calls run one after the other. If heroes() succeeds and codex() throws, the new
        // hero list is kept alongside the previous monster list.
        try {
            heroes = KrApi.heroes()
            monsters = KrApi.codex()
        } catch (ex: Exception) {
            error = ex.message
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The second count covers only monsters with seen set, so 3 seen out of 10 renders as 3 /
        // 10.
        TopBar("图鉴", "先贤 ${heroes.size} 位 · 雾兽 ${monsters.count { it.seen }} / ${monsters.size}")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            if (error != null) {
                // The !! is needed because error is a delegated var, which Kotlin will not
                // smart-cast after the null check.
                ErrorBox(error!!) { retry++ }
            } else {
                SectionTitle("先贤图鉴", "先贤即学派，不是抽卡")
                // Heroes are laid out two per row. For example, 5 heroes give rows of 2, 2 and 1.
                heroes.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(KrSpace.md)) {
                        row.forEach { hero ->
                            CodexHeroCard(hero, selectedHero == hero.id, Modifier.weight(1f)) {
                                // Tapping the open card closes it, and tapping another card moves
                                // the selection there. At most one card is expanded at a time.
                                selectedHero = if (selectedHero == hero.id) null else hero.id
                            }
                        }
                        // The filler keeps a lone last card at half width instead of stretching it
                        // across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(KrSpace.md))
                }

                Spacer(Modifier.height(KrSpace.lg))
                SectionTitle("雾兽档案", "用知识击穿知识核")
                monsters.forEach { m ->
                    val tone = subjectColor(m.subject)
                    KrPanel(Modifier.fillMaxWidth().padding(bottom = KrSpace.md)) {
                        Row {
                            CharAvatar(m.avatar, 84.dp, tone = tone.copy(alpha = 0.45f))
                            Spacer(Modifier.width(KrSpace.md))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(m.name, color = KrColor.Paper.p100, style = KrType.title)
                                    Spacer(Modifier.width(KrSpace.sm))
                                    Tag(subjectLabel(m.subject), tone)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text("知识核：${m.core}", color = KrColor.Mist.m300, style = KrType.small)
                                Text("生命 ${m.hp} · 难度 ×${format2(m.difficulty)}",
                                    color = KrColor.Mist.m500, style = KrType.caption)
                                Spacer(Modifier.height(4.dp))
                                // Until a monster is seen, its description is replaced by a locked
                                // placeholder in a dimmer colour.
                                Text(if (m.seen) m.desc else "尚未遭遇，进入战场后解锁档案。",
                                    color = if (m.seen) KrColor.Mist.m400 else KrColor.Mist.m600,
                                    style = KrType.caption)
                                // The defeat line appears only for a positive count, so zero
                                // defeats adds no extra row or spacing.
                                if (m.defeated > 0) {
                                    Spacer(Modifier.height(4.dp))
                                    Text("已击败 ${m.defeated} 次", color = KrColor.Signal.success,
                                        style = KrType.caption)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(KrSpace.xl))
            }
        }
    }
}

/**
 * Draws one hero as a clickable panel. It shows the base details always and the extended details
 * only when open is true.
 */
@Composable
private fun CodexHeroCard(hero: Hero, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tone = SchoolColor(hero.tone)
    // The whole panel is the tap target, so a tap anywhere on the card calls onClick.
    KrPanel(modifier.clickable(onClick = onClick)) {
        Column {
            CharAvatar(hero.avatar, 120.dp, Modifier.fillMaxWidth(), tone)
            Spacer(Modifier.height(KrSpace.md))
            Text(hero.name, color = KrColor.Paper.p100, style = KrType.title)
            Text(hero.era, color = KrColor.Mist.m500, style = KrType.caption)
            Spacer(Modifier.height(8.dp))
            Tag(hero.school, tone)
            if (open) {
                Spacer(Modifier.height(KrSpace.md))
                Text(hero.desc, color = KrColor.Mist.m300, style = KrType.small)
                Spacer(Modifier.height(KrSpace.sm))
                Text("擅长领域", color = KrColor.Rune.r300, style = KrType.caption)
                // Domains are joined with a middle dot. An empty list renders as empty text under
                // its label.
                Text(hero.domains.joinToString(" · "), color = KrColor.Paper.p200, style = KrType.caption)
                Spacer(Modifier.height(KrSpace.sm))
                Text("代表作 / 理论", color = KrColor.Rune.r300, style = KrType.caption)
                Text(hero.works, color = KrColor.Paper.p200, style = KrType.caption)
                Spacer(Modifier.height(KrSpace.sm))
                Text(hero.affinityNote, color = KrColor.Signal.warning, style = KrType.caption)
            }
        }
    }
}
