/*
 * Pre-battle screen: fetches the hero list from KrApi and shows the opposing monster, a two-column
 * grid of heroes and the skill table of the chosen hero, then hands the chosen hero's id to
 * onStart. All UI state lives in remembered locals. heroes, selected, error and loading are
 * written by one LaunchedEffect. retry is bumped only by the error branch's retry button. That
 * re-keys the effect and runs the fetch again. PrepHeroCard, PrepFact and mentionGap are private
 * helpers used only by this screen.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

/** 战前准备 · 选出战先贤。 */
@Composable
fun PreBattleScreen(
    monster: Monster,
    initialHeroId: String,
    onBack: () -> Unit,
    onStart: (String) -> Unit,
) {
    // Starts empty and is replaced only when a fetch succeeds, so a failed fetch keeps whatever
    // list was held before.
    var heroes by remember { mutableStateOf<List<Hero>>(emptyList()) }
    // remember has no key, so if initialHeroId changes after first composition, the current
    // selection is kept rather than reset.
    var selected by remember { mutableStateOf(initialHeroId) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Read only as the LaunchedEffect key; changing it cancels any running fetch and starts a new
    // one.
    var retry by remember { mutableIntStateOf(0) }

    // Runs once on first composition and again on every retry increment.
    LaunchedEffect(retry) {
        // Clearing error first lets the when below fall through to the loading text while the list
        // is still empty.
        loading = true; error = null
        try {
            heroes = KrApi.heroes()
            // Keeps the selection valid. If initialHeroId is "x" and the list is [a, b], selected
            // becomes "a". If the list is empty, selected keeps its old value, so current stays
            // null.
            if (heroes.none { it.id == selected }) selected = heroes.firstOrNull()?.id ?: selected
        } catch (e: Exception) {
            error = e.message ?: "加载失败"
        }
        // Reached after success and after a caught failure, so the loading text cannot stick once
        // the fetch ends.
        loading = false
    }

    // One subject colour is shared by the avatar ring and the subject tag.
    val sc = subjectColor(monster.subject)
    // Null while the list is empty or the selected id is absent; the skill table and the start
    // button both depend on it.
    val current = heroes.find { it.id == selected }
    // The first hero that is unlocked and whose main subject equals the monster's subject; null
    // when none qualifies.
    val recommended = heroes.firstOrNull { it.unlocked && it.mainSubject == monster.subject }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(title = "战前准备", subtitle = "确认出战先贤与招式，进入战斗后不可更换", onBack = onBack)

        // weight(1f) gives the scrolling area the leftover height, which keeps the start button
        // pinned below it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            // 当前对阵卡片
            KrPanel(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CharAvatar(id = monster.avatar, ring = sc.copy(alpha = 0.5f), size = 76.dp)
                    Spacer(Modifier.width(KrSpace.md))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(monster.name, color = KrColor.Paper.p100, style = KrType.title)
                            Spacer(Modifier.width(KrSpace.sm))
                            Tag(subjectLabel(monster.subject), sc)
                        }
                        Spacer(Modifier.height(KrSpace.xxs))
                        Text("知识核 · ${monster.core}", color = KrColor.Mist.m300, style = KrType.small)
                        Text("生命 ${monster.hp}", color = KrColor.Mist.m500, style = KrType.caption)
                    }
                }
                Spacer(Modifier.height(KrSpace.md))
                // Three of these facts are fixed text; only the recommendation follows the
                // monster's subject.
                Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.sm)) {
                    PrepFact("目标", "击穿知识核")
                    PrepFact("回合", "8 招")
                    PrepFact("推荐", subjectLabel(monster.subject))
                    PrepFact("消耗", "专注 6")
                }
                // Shown only once a hero is selected and mentionGap reports a subject mismatch.
                if (current != null && mentionGap(current, monster)) {
                    Spacer(Modifier.height(KrSpace.sm))
                    Text(
                        "提示：${current.name} 主修${subjectLabel(current.mainSubject)}，与本题域不同，伤害衰减至 90%。",
                        color = KrColor.Signal.warn, style = KrType.caption,
                    )
                }
            }
            Spacer(Modifier.height(KrSpace.lg))

            SectionTitle("出战先贤", if (recommended != null) "推荐：${recommended.name}" else "共 ${heroes.size} 位")
            // Order matters: the loading text needs an empty list, and an error outranks the grid.
            when {
                loading && heroes.isEmpty() -> Text("加载先贤…", color = KrColor.Mist.m500, style = KrType.small,
                    modifier = Modifier.padding(vertical = KrSpace.lg))
                error != null -> {
                    // error is a delegated local, so Kotlin cannot smart-cast it after the null
                    // check; hence the !!.
                    Text(error!!, color = KrColor.Signal.warn, style = KrType.small)
                    Spacer(Modifier.height(KrSpace.sm))
                    // Incrementing retry re-runs the effect, which clears error and sets loading
                    // again.
                    GhostButton(text = "重试", modifier = Modifier.width(140.dp)) { retry++ }
                }
                else -> heroes.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.md), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Locked heroes can still be tapped and selected. The start button is what
                        // refuses them.
                        row.forEach { h ->
                            PrepHeroCard(h, selected = h.id == selected, recommended = h.id == recommended?.id,
                                modifier = Modifier.weight(1f)) { selected = h.id }
                        }
                        // Fills the empty half of an odd last row so its single card keeps the
                        // same width as the others.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(KrSpace.md))
                }
            }
            Spacer(Modifier.height(KrSpace.sm))

            SectionTitle("招式表", if (current != null) "倍率越高，答对收益越大" else "先选择一位先贤")
            if (current != null) {
                KrPanel(Modifier.fillMaxWidth()) {
                    // Skill numbers are "0" plus a 1-based index: index 0 shows "01", index 1
                    // shows "02".
                    current.skills.forEachIndexed { idx, s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("0${idx + 1}", color = KrColor.Gold.g500, style = KrType.caption.copy(fontWeight = FontWeight.Bold), modifier = Modifier.width(26.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(s.name, color = KrColor.Mist.m200, style = KrType.small.copy(fontWeight = FontWeight.SemiBold))
                                    Spacer(Modifier.width(KrSpace.xs)); Tag(subjectLabel(s.subject), subjectColor(s.subject))
                                    // Only the "ultimate" type gets the gold tag colour; every
                                    // other type uses the muted one.
                                    Spacer(Modifier.width(KrSpace.xs)); Tag(skillTypeLabel(s.type), if (s.type == "ultimate") KrColor.Gold.g400 else KrColor.Mist.m400)
                                }
                                Text(s.desc, color = KrColor.Mist.m500, style = KrType.caption)
                            }
                            Spacer(Modifier.width(KrSpace.sm))
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                                // The ratio is shown with one decimal place, so a ratio of 2 reads
                                // "×2.0".
                                Text("×${"%.1f".format(s.ratio)}", color = KrColor.Gold.g300, style = KrType.caption)
                                val meta = buildString {
                                    // With energy 0 the line reads "无消耗". Cooldown is appended
                                    // only when positive: energy 3 with cooldown 2 gives "能量 3 ·
                                    // 冷却 2".
                                    append(if (s.energy > 0) "能量 ${s.energy}" else "无消耗")
                                    if (s.cooldown > 0) append(" · 冷却 ${s.cooldown}")
                                }
                                Text(meta, color = KrColor.Mist.m600, style = KrType.caption)
                            }
                        }
                        // Draws hairline dividers between skills only, never after the last one.
                        if (idx != current.skills.lastIndex) {
                            Spacer(Modifier.height(KrSpace.sm))
                            Box(Modifier.fillMaxWidth().height(1.dp).background(KrColor.Semantic.strokeHairline))
                            Spacer(Modifier.height(KrSpace.sm))
                        }
                    }
                }
            }
            Spacer(Modifier.height(KrSpace.lg))
        }

        // 底部主按钮
        Column(Modifier.padding(horizontal = KrSpace.base, vertical = KrSpace.md)) {
            // True only when a hero is selected and that hero is not unlocked.
            val locked = current != null && !current.unlocked
            // The label and the enabled flag follow the same three cases: no hero, locked hero, or
            // ready. Only the ready case enables the button, and the click passes just the hero
            // id.
            GoldButton(
                text = when {
                    current == null -> "请先选择先贤"
                    locked -> "${current.name} 需 Lv.${current.unlockLevel} 解锁"
                    else -> "以 ${current.name} 出战"
                },
                enabled = current != null && !locked,
            ) { current?.let { onStart(it.id) } }
        }
    }
}

/**
 * A small bordered chip with a caption label over a single-line value; a long value is cut with an
 * ellipsis.
 */
@Composable
private fun PrepFact(label: String, value: String) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(KrRadius.sm))
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.sm))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(label, color = KrColor.Mist.m600, style = KrType.caption)
        Text(value, color = KrColor.Mist.m200, style = KrType.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A tappable hero card. Selection swaps the background and turns the border gold, and a tap only
 * calls onClick, leaving the caller to change the selection.
 */
@Composable
private fun PrepHeroCard(h: Hero, selected: Boolean, recommended: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = subjectColor(h.mainSubject)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(RoundedCornerShape(KrRadius.md))
            .background(if (selected) KrColor.Ink.i750 else KrColor.Ink.i850)
            .border(1.dp, if (selected) KrColor.Gold.g500 else KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.md))
            .clickable { onClick() }
            .padding(KrSpace.sm),
    ) {
        CharAvatar(id = h.avatar, ring = c.copy(alpha = 0.45f), size = 46.dp)
        Spacer(Modifier.width(KrSpace.sm))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(h.name, color = KrColor.Mist.m200, style = KrType.small.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
                if (recommended) { Spacer(Modifier.width(KrSpace.xxs)); Text("推荐", color = KrColor.Gold.g400, style = KrType.caption) }
            }
            Text("主修 ${subjectLabel(h.mainSubject)}", color = c, style = KrType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The unlock level outranks the season tag. An unlocked hero that is not extended gets
            // no third line.
            when {
                !h.unlocked -> Text("Lv.${h.unlockLevel} 解锁", color = KrColor.Signal.warn, style = KrType.caption)
                h.extended -> Text("赛季 · 拓展", color = KrColor.Mist.m600, style = KrType.caption)
            }
        }
        // The check mark repeats the selection state shown by the gold border.
        if (selected) Text("✓", color = KrColor.Gold.g400, style = KrType.body, textAlign = TextAlign.Center)
    }
}

/**
 * True whenever the hero's main subject differs from the monster's subject, compared by equality.
 */
private fun mentionGap(h: Hero, m: Monster): Boolean = h.mainSubject != m.subject
