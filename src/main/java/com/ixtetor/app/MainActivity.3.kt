/*
 * Renders a bottom navigation row of five tabs. The caller owns the selected index and receives
 * taps through onTab. The bar keeps no state, so the highlight moves only when the caller passes a
 * new selected value.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrType

// The bottom tab bar composable, which lays out one clickable column per tab
// and highlights the selected one.
@Composable
fun TabBar(selected: Int, onTab: (Int) -> Unit, modifier: Modifier = Modifier) {
    // List position fixes each tab's index: it is the number onTab reports and the value compared
    // against selected, so reordering entries changes what callers receive. Each pair is (label,
    // glyph).
    val tabs = listOf(
        "战场" to "战",
        "修行" to "修",
        "图鉴" to "鉴",
        "错题" to "错",
        "我的" to "我",
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(64.dp)
            .background(KrColor.Ink.i950.copy(alpha = 0.96f))
            .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(0.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A selected value outside 0..4, such as -1, matches no index, so every tab draws
        // unselected.
        tabs.forEachIndexed { index, (label, glyph) ->
            val isSelected = index == selected
            // weight(1f) gives each of the five tabs an equal fifth of the row width. Matching the
            // row's 64dp height makes the whole cell tappable.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp)
                    .clickable { onTab(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The glyph and label share one color choice, but only the glyph turns bold when
                // selected.
                Text(
                    text = glyph,
                    color = if (isSelected) KrColor.Gold.g400 else KrColor.Mist.m600,
                    style = KrType.bodyLg.copy(fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = label,
                    color = if (isSelected) KrColor.Gold.g400 else KrColor.Mist.m600,
                    style = KrType.caption,
                )
            }
        }
    }
}
