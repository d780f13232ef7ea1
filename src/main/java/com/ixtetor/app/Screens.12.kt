/*
 * Renders one battle skill as a tappable card: a header row with the type tag, name and
 * multiplier, a description cut to two lines, a status row with tags, energy cost, cooldown and an
 * action hint, and an optional effect line. Its colours and clickability come from the locked,
 * busy and energy inputs.
 */
package com.ixtetor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

// ——— Battle ———
/** 战斗技能卡：类型、名称、倍率、学科与题型标签、能量与冷却状态；锁定或不可用时不可点击 */
@Composable
private fun SkillCard(
    skill: Skill,
    energy: Int,
    locked: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val accent = subjectColor(skill.subject)
    // Clicks are disabled only while locked or busy. Cooldown or low energy do not block the
    // click; they only change the hint text. A locked card also gets a dark fill, a hairline
    // border and muted text.
    KrPanel(
        Modifier.fillMaxWidth().clickable(enabled = !locked && !busy) { onClick() },
        if (locked) KrColor.Ink.I900 else KrColor.Semantic.SurfacePanel,
        if (locked) KrColor.Semantic.StrokeHairline else accent.copy(alpha = 0.45f),
        KrSpace.Md,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ultimate skills get a gold tag so they stand out. Every other type uses the subject
            // accent.
            Tag(skillTypeLabel(skill.type), if (skill.type == "ultimate") KrColor.Gold.G400 else accent)
            Spacer(Modifier.width(KrSpace.Sm))
            Text(
                skill.name,
                color = if (locked) KrColor.Mist.M500 else KrColor.Paper.P100,
                style = KrType.Body.copy(fontWeight = FontWeight.SemiBold),
            )
            // The weighted spacer takes the free width, which pushes the multiplier to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text("×" + format1(skill.ratio), color = KrColor.Gold.G300, style = KrType.Caption)
        }
        Spacer(Modifier.height(3.dp))
        Text(
            skill.desc,
            color = KrColor.Mist.M500,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = KrType.Caption,
        )
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(subjectLabel(skill.subject), accent)
            Spacer(Modifier.width(KrSpace.Xs))
            Tag(qtypeLabel(skill.qtype), KrColor.Mist.M400)
            Spacer(Modifier.width(KrSpace.Sm))
            // The energy parameter is the player's current pool, and skill.energy is the cost.
            // With a current energy of 2 and a cost of 3, the cost text turns to the warning
            // colour.
            Text(
                if (skill.energy > 0) "能量 ${skill.energy}" else "无消耗",
                color = if (energy < skill.energy) KrColor.Signal.Warn else KrColor.Mist.M400,
                style = KrType.Caption,
            )
            if (skill.cooldownLeft > 0) {
                Spacer(Modifier.width(KrSpace.Sm))
                Text("冷却 ${skill.cooldownLeft}", color = KrColor.Signal.Warn, style = KrType.Caption)
            }
            Spacer(Modifier.weight(1f))
            // Cooldown is checked before energy. A skill that is both cooling down and
            // unaffordable therefore shows the cooldown hint. The hint colour depends only on
            // locked.
            Text(
                when {
                    skill.cooldownLeft > 0 -> "冷却中"
                    energy < skill.energy -> "能量不足"
                    else -> "出招 ›"
                },
                color = if (locked) KrColor.Mist.M600 else KrColor.Gold.G400,
                style = KrType.Caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // 只有效果代号能翻成可读文字时才显示效果行
        if (skill.effect.isNotEmpty() && effectLabel(skill.effect).isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text("效果 · " + effectLabel(skill.effect), color = KrColor.Mist.M600, style = KrType.Caption)
        }
    }
}
