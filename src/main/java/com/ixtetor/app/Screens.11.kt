/*
 * Renders an energy meter as a composable row of fixed-size pips whose colour depends only on each
 * pip's index against the filled count.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor

// Draws a row of small squares, filling the first `filled` of `count` in gold
// and leaving the rest in ink.
@Composable
private fun EnergyPips(filled: Int, count: Int) {
    // Pips are 9dp squares spaced 3dp apart, so five pips make a row 57dp wide.
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        // With filled 2 and count 5, indices 0 and 1 draw gold and 2 to 4 ink; filled at or above
        // count turns every pip gold, and count zero or below draws nothing.
        repeat(count) { i ->
            Box(
                Modifier.size(9.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (i < filled) KrColor.Gold.g400 else KrColor.Ink.i700)
            )
        }
    }
}
