/*
 * Provides small Compose animation helpers that return an animated offset or scale factor for the
 * caller to apply, plus one composable that draws floating text. Each helper reads
 * KrApi.reduceMotion and skips or shortens its animation when it is set. Replays are driven by
 * LaunchedEffect keys: the trigger argument, or Unit for a pop-in that runs once per composition.
 */
package com.ixtetor.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixtetor.design.KrType

import kotlinx.coroutines.delay

// ═══════════════════════════════════════════════════════════
//  动效工具（轻量、克制；全部尊重"减少动态效果"无障碍设置）
// ═══════════════════════════════════════════════════════════

/** "震一下"：返回当前要偏移的量；trigger 变化即触发，trigger 为 null 时不动。 */
@Composable
fun shakeOn(trigger: Any?): Float {
    val a = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == null) return@LaunchedEffect
        if (KrApi.reduceMotion) return@LaunchedEffect
        // Snapping to 0 first makes a new trigger restart cleanly even if the previous shake was
        // interrupted mid-way.
        a.snapTo(0f)
        // Offsets decay in size, each reached in 46 ms, so a full shake lasts about 6 × 46 = 276
        // ms and ends at rest.
        listOf(-12f, 10f, -8f, 5f, -3f, 0f).forEach {
            a.animateTo(it, tween(46, easing = LinearEasing))
        }
    }
    return a.value
}

/** 一段"飘字"：trigger 变化即重新播放，纵向浮动并淡出、缩小。
 *  upward 为真时向上浮，否则向下浮。 */
@Composable
fun DamageFloat(text: String, color: Color, trigger: Any?, upward: Boolean = true) {
    val a = remember { Animatable(0f) }
    val reduce = KrApi.reduceMotion
    LaunchedEffect(trigger) {
        // Resetting progress to 0 lets every new trigger value replay the float from the start.
        a.snapTo(0f)
        a.animateTo(1f, tween(if (reduce) 1 else 700))
    }
    // With reduce motion, progress is pinned to 1, so the text appears at its end state
    // immediately: 44 dp offset, alpha 0.15, scale 0.85.
    val p = if (reduce) 1f else a.value
    val dy = (if (upward) -1f else 1f) * 44f * p   // 负值上浮，正值下浮
    // Over progress 0 to 1, alpha falls from 1 to 0.15 and scale shrinks from 1.3 to 0.85; at p =
    // 0.5 with upward the offset is -22 dp.
    Text(
        text, color = color.copy(alpha = (1f - p * 0.85f).coerceIn(0f, 1f)),
        style = KrType.title.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier
            .offset(y = dy.dp)
            .scale(0.85f + (1f - p) * 0.45f)
    )
}

/** 呼吸式缩放幅度（开启时轻微脉动）。 */
@Composable
fun breathingScale(enabled: Boolean): Float {
    // When disabled, the constant 1 is returned and no infinite transition is created.
    if (!enabled || KrApi.reduceMotion) return 1f
    val t = rememberInfiniteTransition(label = "breath")
    // Reverse mode swings between 1 and 1.16 at 520 ms per direction, so one full breath takes
    // 1040 ms.
    val s by t.animateFloat(
        1f, 1.16f,
        infiniteRepeatable(tween(520), RepeatMode.Reverse),
        label = "breathScale"
    )
    return s
}

/** 进入时的弹出动画：延迟 delayMs 后从 0.45 弹到 1，返回缩放系数。 */
@Composable
fun popInScale(delayMs: Int = 0): Float {
    var go by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Under reduce motion the delay is skipped, and the one-millisecond tween below makes the
        // jump to 1 effectively instant.
        if (KrApi.reduceMotion) { go = true; return@LaunchedEffect }
        delay(delayMs.toLong()); go = true
    }
    // A damping ratio of 0.5 lets the spring overshoot past 1 before settling, which produces the
    // bounce.
    val s by animateFloatAsState(
        if (go) 1f else 0.45f,
        if (KrApi.reduceMotion) tween(1) else spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "popIn"
    )
    return s
}
