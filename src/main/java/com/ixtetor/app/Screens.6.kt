/*
 * Renders one hero as a panel whose content depends on the open flag passed in by the caller. The
 * card keeps no expanded state of its own, so the parent must flip open in onClick for the card to
 * change. The collapsed and expanded views share the header, the motto and the unlock tag; only
 * the bottom section differs.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

/** 图鉴中的英雄卡片：点击切换展开，展开后显示生卒年、评级、简介与技能列表。 */
@Composable
private fun CodexHeroCard(hero: Hero, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The main subject's color tints both the avatar background, at 45% alpha, and the subtitle
    // line, so both follow one subject.
    val tint = subjectColor(hero.mainSubject)
    // clickable is added to the caller's modifier before KrPanel receives it, so the whole panel
    // is the tap target. An open card gets a translucent gold stroke instead of the hairline.
    KrPanel(
        modifier.clickable(onClick = onClick),
        stroke = if (open) KrColor.Gold.G600.copy(alpha = 0.55f) else KrColor.Semantic.StrokeHairline,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharAvatar(hero.avatar, 52.dp, bg = tint.copy(alpha = 0.45f))
            Spacer(Modifier.width(KrSpace.Sm))
            Column(Modifier.weight(1f)) {
                Text(hero.name, color = KrColor.Paper.P100, style = KrType.Body.copy(fontWeight = FontWeight.SemiBold))
                Text("主修 ${subjectLabel(hero.mainSubject)} · ${hero.role}", color = tint, style = KrType.Caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(KrSpace.Xs))
        Text("「${hero.motto}」", color = KrColor.Mist.M500, style = KrType.Caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(KrSpace.Xs))
        // Branch order matters. A locked hero shows its unlock level even when extended is also
        // set. Only unlocked heroes can reach the season tag, which uses a fixed label when unlock
        // is null.
        when {
            !hero.unlocked -> Tag("Lv.${hero.unlockLevel} 解锁", KrColor.Signal.Warn)
            hero.extended -> Tag("赛季解锁 · ${hero.unlock ?: "赛季奖励"}", KrColor.Mist.M400)
            else -> Tag("已收录", KrColor.Signal.Success)
        }
        if (open) {
            Spacer(Modifier.height(KrSpace.Sm))
            Box(Modifier.fillMaxWidth().height(1.dp).background(KrColor.Semantic.StrokeHairline))
            Spacer(Modifier.height(KrSpace.Sm))
            Text("生卒年 · ${hero.life}", color = KrColor.Mist.M300, style = KrType.Caption)
            Text("主修 · ${subjectLabel(hero.mainSubject)}　副修 · ${subjectLabel(hero.subSubject)}", color = KrColor.Mist.M300, style = KrType.Caption)
            // An empty rating map hides this line entirely rather than showing a bare label.
            if (hero.rating.isNotEmpty()) {
                // Each entry becomes the subject label followed by its value, and entries are
                // joined with slashes; for example, two entries render as "label 3 / label 4".
                Text("评级 · ${hero.rating.entries.joinToString(" / ") { (t, r) -> "${subjectLabel(t)} $r" }}", color = KrColor.Mist.M300, style = KrType.Caption)
            }
            Spacer(Modifier.height(KrSpace.Xs))
            // An empty intro falls back to the motto, so this slot is never blank unless both are
            // empty.
            Text(hero.intro.ifEmpty { hero.motto }, color = KrColor.Mist.M500, style = KrType.Caption, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(KrSpace.Sm))
            hero.skills.forEach { s ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(s.name, color = KrColor.Mist.M200, modifier = Modifier.weight(1f), style = KrType.Caption)
                    Text("×${format1(s.ratio)}", color = KrColor.Gold.G300, style = KrType.Caption)
                    Spacer(Modifier.width(KrSpace.Xs))
                    // Any energy of zero or below is shown as no cost instead of a number.
                    Text(if (s.energy > 0) "能量 ${s.energy}" else "无消耗", color = KrColor.Mist.M500, style = KrType.Caption)
                }
                Text(s.desc, color = KrColor.Mist.M600, style = KrType.Caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Spacer(Modifier.height(KrSpace.Xs))
            // When collapsed, only this hint appears where the details would be.
            Text("展开 ∨", color = KrColor.Mist.M600, style = KrType.Caption)
        }
    }
}
