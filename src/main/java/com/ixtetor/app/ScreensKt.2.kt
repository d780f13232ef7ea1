/*
 * Shows a modal dialog that lays out a list of stages as a vertical timeline, with one row per
 * stage in list order: a dot and connector on the left, and the stage's name, tag, levels, city
 * and requirement on the right. A local shown flag flips once after the first composition and
 * drives two animated floats that scale and fade the whole card in. The header close glyph, the
 * footer link and a dismiss request all call onClose. The dialog only goes away when the caller
 * stops composing it.
 */
package com.ixtetor.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

// Dialog listing the study stages as a vertical timeline; it scales and fades in when first shown.
@Composable
private fun StageTrailDialog(
    stages: List<Stage>,
    stageName: String,
    onClose: () -> Unit,
) {
    // shown starts false, so the first frame uses scale 0.86 and alpha 0. LaunchedEffect keyed on
    // Unit runs once per entry into composition and sets it true, so both animations run to 1 over
    // 220 ms and do not replay on recomposition. Nothing sets shown back to false, so there is no
    // exit animation.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0.86f,
        animationSpec = tween(220),
        label = "trailScale",
    )
    // alpha is read inside the graphicsLayer block, so its frame-by-frame changes are applied to
    // the layer. The scale value is instead passed to Modifier.scale during composition.
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(220),
        label = "trailAlpha",
    )
    // Dialog calls onDismissRequest for a back press or an outside tap. Routing it to the same
    // onClose as the two visible close controls keeps every dismissal path identical.
    Dialog(onDismissRequest = onClose) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = KrSpace.md)
                .scale(scale)
                .graphicsLayer { this.alpha = alpha },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(KrRadius.lg))
                    .background(KrColor.Ink.i800)
                    .border(1.dp, KrColor.Gold.g600.copy(alpha = 0.45f), RoundedCornerShape(KrRadius.lg))
                    .padding(KrSpace.base),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("升学轨迹", color = KrColor.Paper.p100, style = KrType.title)
                    Spacer(Modifier.width(KrSpace.sm))
                    Tag("当前 $stageName", KrColor.Gold.g400)
                    Spacer(Modifier.weight(1f))
                    // clickable comes before padding, so the 6 dp padding is part of the close
                    // glyph's touch area.
                    Text(
                        "✕",
                        color = KrColor.Mist.m400,
                        style = KrType.body.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.clickable(onClick = onClose).padding(6.dp),
                    )
                }
                Spacer(Modifier.height(KrSpace.sm))
                // heightIn(max = 420.dp) lets the list grow with its content until it reaches 420
                // dp, after which verticalScroll makes the extra rows scrollable.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    stages.forEachIndexed { index, stage ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // The fixed 24 dp rail column keeps dots and connectors aligned across
                            // rows, while the text column takes the remaining width through
                            // weight(1f).
                            Column(
                                modifier = Modifier.width(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // A 12 dp box clipped with a 6 dp corner radius is a full circle.
                                // It is filled gold when the stage is reached.
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(if (stage.reached) KrColor.Gold.g500 else KrColor.Ink.i700),
                                )
                                // A connector is drawn under every dot except the last, and its
                                // color follows the stage above it. For reached, reached,
                                // unreached, both connectors are gold, including the one leading
                                // into the unreached third stage.
                                if (index != stages.lastIndex) {
                                    Box(
                                        modifier = Modifier
                                            .width(2.dp)
                                            .height(46.dp)
                                            .background(if (stage.reached) KrColor.Gold.g600.copy(alpha = .6f) else KrColor.Ink.i700),
                                    )
                                }
                            }
                            Spacer(Modifier.width(KrSpace.sm))
                            Column(modifier = Modifier.weight(1f).padding(bottom = KrSpace.sm)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        stage.name,
                                        color = if (stage.reached) KrColor.Paper.p100 else KrColor.Mist.m400,
                                        style = KrType.small.copy(fontWeight = FontWeight.SemiBold),
                                    )
                                    Spacer(Modifier.width(KrSpace.xs))
                                    // current is checked first, so a stage that is both current
                                    // and reached shows only the current tag. A stage that is
                                    // neither gets no tag.
                                    when {
                                        stage.current -> Tag("当前", KrColor.Gold.g400)
                                        stage.reached -> Tag("已达成", KrColor.Signal.success)
                                    }
                                    Spacer(Modifier.weight(1f))
                                    Text(stage.levels, color = KrColor.Mist.m500, style = KrType.caption)
                                }
                                // The second line joins city and requirement with a middle dot and
                                // uses a dimmer caption color than the name line.
                                Text("${stage.city} · ${stage.requirement}", color = KrColor.Mist.m600, style = KrType.caption)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(KrSpace.sm))
                // The footer text fills the full width, so the whole bottom strip is a tap target,
                // and it closes through the same onClose as the header glyph.
                Text(
                    "收起",
                    color = KrColor.Gold.g400,
                    textAlign = TextAlign.Center,
                    style = KrType.caption.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClose).padding(vertical = 8.dp),
                )
            }
        }
    }
}
