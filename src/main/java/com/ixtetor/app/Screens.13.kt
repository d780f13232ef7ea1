/*
 * Draws one tappable option row whose fill, border, letter color and trailing mark all come from
 * an integer variant. The row keeps no state: the caller holds the variant and reacts to taps
 * through onClick.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

// One option row with a letter badge, its label, and an optional mark
// (check for variant 2, cross for variant 3) that follows the chosen variant.
@Composable
fun OptionRow(letter: String, text: String, variant: Int, onClick: () -> Unit) {
    // Variant 1 tints gold, 2 success and 3 danger, while 0 and any unlisted value get the
    // translucent white fill.
    val bg = when (variant) {
        2 -> KrColor.Signal.Success.copy(alpha = 0.18f)
        3 -> KrColor.Signal.Danger.copy(alpha = 0.16f)
        1 -> KrColor.Gold.G500.copy(alpha = 0.18f)
        else -> Color.White.copy(alpha = 0.55f)
    }
    // The stroke also colors the letter for every variant but 0, so an unlisted value such as 5
    // draws its letter in StrokePaper.
    val stroke = when (variant) {
        2 -> KrColor.Signal.Success
        3 -> KrColor.Signal.Danger
        1 -> KrColor.Gold.G600
        else -> KrColor.Semantic.StrokePaper
    }
    // clip precedes background so the fill follows the rounded corners, and clickable precedes
    // padding so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(KrRadius.Md)).background(bg)
            .border(1.dp, stroke, RoundedCornerShape(KrRadius.Md))
            .clickable(onClick = onClick)
            .padding(horizontal = KrSpace.Sm, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(letter, Modifier.width(20.dp), style = KrType.Small.copy(fontWeight = FontWeight.Bold),
            color = if (variant == 0) KrColor.Ink.I700 else stroke)
        // weight(1f) gives the label the space left after the 20dp letter, pushing any mark to the
        // right edge.
        Text(text, Modifier.weight(1f), style = KrType.Small, color = KrColor.Ink.I850)
        if (variant == 2) Text("✓", color = KrColor.Signal.Success, style = KrType.Body.copy(fontWeight = FontWeight.Bold))
        if (variant == 3) Text("✕", color = KrColor.Signal.Danger, style = KrType.Body.copy(fontWeight = FontWeight.Bold))
    }
}
