/*
 * Renders one list row for a monster inside a panel. The row holds an avatar ringed in the
 * subject's colour, a text column (name with subject tag, core, a clipped description, a stats
 * line) and a gold challenge button that calls onFight. The accent colour is computed once from
 * the subject and shared by the avatar ring and the tag. The difficulty passes through a private
 * two-decimal formatter.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

@Composable
fun MonsterRow(monster: Monster, onFight: () -> Unit) {
    // Computed once so the avatar ring (at 45% opacity) and the subject tag always show the same
    // colour.
    val accent = subjectColor(monster.subject)
    KrPanel(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharAvatar(
                glyph = monster.avatar,
                size = 64.dp,
                ringColor = accent.copy(alpha = 0.45f),
            )
            Spacer(Modifier.width(KrSpace.md))
            // weight(1f) gives this column all width left after the fixed 64dp avatar, the spacers
            // and the 70dp button, so long text shrinks here instead of pushing the button off the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = monster.name,
                        style = KrType.bodyLg.copy(fontWeight = FontWeight.SemiBold),
                        color = KrColor.Paper.p100,
                    )
                    Spacer(Modifier.width(KrSpace.sm))
                    Tag(text = subjectLabel(monster.subject), color = accent)
                }
                Spacer(Modifier.height(3.dp))
                Text(text = "知识核 · ${monster.core}", style = KrType.caption, color = KrColor.Mist.m400)
                // The description is capped at two lines and ends in an ellipsis when longer,
                // keeping row heights bounded.
                Text(
                    text = monster.desc,
                    style = KrType.caption,
                    color = KrColor.Mist.m500,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // Shows hp, the difficulty multiplier and the defeat count; a difficulty of 1.5 is
                // shown as ×1.50.
                Text(
                    text = "生命 ${monster.hp} · 难度 ×${monster.difficulty.format2()} · 击败 ${monster.defeated} 次",
                    style = KrType.caption,
                    color = KrColor.Mist.m600,
                )
            }
            Spacer(Modifier.width(KrSpace.sm))
            // clip comes before background and clickable, so both the fill and the click feedback
            // follow the rounded corners of the whole 70x42dp box.
            Box(
                modifier = Modifier
                    .width(70.dp)
                    .height(42.dp)
                    .clip(RoundedCornerShape(KrRadius.md))
                    .background(KrColor.Gold.g500)
                    .clickable { onFight() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "挑战",
                    style = KrType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = KrColor.Ink.i950,
                )
            }
        }
    }
}

/**
 * String.format uses the default locale, so 1.234 becomes "1.23" but may use a comma separator on
 * some devices.
 */
private fun Double.format2(): String = String.format("%.2f", this)
