/*
 * Shared Compose building blocks and subject or avatar lookups for the app's screens. Subject and
 * character ids are plain strings that subjectColor, subjectLabel and avatarRes turn into colors,
 * labels and drawables. avatarRes feeds CharAvatar, and UserAvatar falls back to CharAvatar. Both
 * buttons use the same press-to-shrink animation, driven by an interaction source that also feeds
 * their click indication. ScreenBg, TopBar and KrPanel lay out pages from the design tokens, and
 * ErrorBox reuses GhostButton. Nothing here holds shared mutable state; each composable remembers
 * only its own interaction source, animation or decoded bitmap.
 */
package com.ixtetor.app

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrMotion
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

// —— 复用 UI 基础件 ——

/** 统一画布：从深墨顶（i950）经 i900 加深到底（i850）的垂直渐变。 */
val KrCanvasBrush: Brush = Brush.verticalGradient(
    0f to KrColor.Ink.i950,
    0.45f to KrColor.Ink.i900,
    1f to KrColor.Ink.i850,
)

/** 科目主题色。 */
fun subjectColor(id: String): Color = when (id) {
    "math" -> KrColor.Subject.math
    "physics" -> KrColor.Subject.physics
    "chemistry" -> KrColor.Subject.chemistry
    "biology" -> KrColor.Subject.biology
    "history" -> KrColor.Subject.history
    "geography" -> KrColor.Subject.geography
    "politics" -> KrColor.Subject.politics
    "chinese" -> KrColor.Subject.chinese
    "english" -> KrColor.Subject.english
    else -> KrColor.Mist.m400
}

/**
 * Takes the same ids as subjectColor and matches them exactly and case-sensitively. So "Math" or
 * an unknown id yields "通识", just as subjectColor yields the neutral mist color.
 */
fun subjectLabel(id: String): String = when (id) {
    "math" -> "数学"
    "physics" -> "物理"
    "chemistry" -> "化学"
    "biology" -> "生物"
    "history" -> "历史"
    "geography" -> "地理"
    "politics" -> "政治"
    "chinese" -> "语文"
    "english" -> "英语"
    else -> "通识"
}

/** 角色 / 守关怪 id → 内置位图资源，未知或为空时回落 npc_diandian。 */
@androidx.annotation.DrawableRes
fun avatarRes(name: String?): Int = when (name) {
    "monster_decimal" -> R.drawable.monster_decimal
    "monster_sentence" -> R.drawable.monster_sentence
    "monster_epoch" -> R.drawable.monster_epoch
    "char_newton" -> R.drawable.char_newton           // 牛顿
    "char_confucius" -> R.drawable.char_confucius     // 孔子
    "char_mendeleev" -> R.drawable.char_mendeleev     // 门捷列夫
    "char_darwin" -> R.drawable.char_darwin           // 达尔文
    "char_simaqian" -> R.drawable.char_simaqian       // 司马迁
    "char_zuchongzhi" -> R.drawable.char_zuchongzhi   // 祖冲之
    "char_shenkuo" -> R.drawable.char_shenkuo         // 沈括
    "char_xuxiake" -> R.drawable.char_xuxiake         // 徐霞客
    "char_sushi" -> R.drawable.char_sushi             // 苏轼
    "char_curie" -> R.drawable.char_curie             // 居里夫人
    else -> R.drawable.npc_diandian
}

/** 场景背景：竖向渐变画布 + 顶部一层淡金径向光。 */
@Composable
fun ScreenBg(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The caller's modifier comes first, so any size or padding it sets wraps the full-screen
    // canvas fill.
    Box(
        modifier
            .fillMaxSize()
            .background(KrCanvasBrush),
    ) {
        // This 220dp strip is drawn before content, so the glow sits underneath everything. The
        // radial gradient has no explicit center, so it centers on the strip. Its radius is 700
        // pixels, not dp, so how far the 10%-alpha gold spreads depends on screen density.
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(KrColor.Gold.g500.copy(alpha = 0.10f), Color.Transparent),
                        radius = 700f,
                    ),
                ),
        )
        // Children draw last, on top of the canvas and glow, and get BoxScope so they can use
        // align.
        content()
    }
}

/** 顶部栏：返回 + 标题 + 右侧插槽。 */
@Composable
fun TopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = KrSpace.base, vertical = KrSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back link appears only when onBack is given; without it the title starts at the
        // row's left padding.
        if (onBack != null) {
            Text(
                "‹ 返回",
                style = KrType.small,
                color = KrColor.Mist.m400,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(end = KrSpace.md),
            )
        }
        // weight(1f) gives the title column all width left over after the back link and actions. A
        // long title then ellipsizes instead of pushing the actions slot off screen.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = KrType.title,
                color = KrColor.Mist.m200,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = KrType.caption,
                    color = KrColor.Mist.m500,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The actions slot comes last, so it stays pinned to the right edge; the default empty
        // lambda leaves nothing there.
        actions()
    }
}

/** 面板卡片：圆角底色 + 1dp 细边。 */
@Composable
fun KrPanel(
    modifier: Modifier = Modifier,
    background: Color = KrColor.Semantic.surfacePanel,
    borderColor: Color = KrColor.Semantic.strokeHairline,
    padding: Dp = KrSpace.base,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // corners. border reuses the same shape so the hairline traces that edge. padding comes last
    // so content is inset inside the border, not outside it.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(KrRadius.lg))
            .background(background)
            .border(1.dp, borderColor, RoundedCornerShape(KrRadius.lg))
            .padding(padding),
        content = content,
    )
}

/** 金色主按钮：按压时缩放至 0.965。 */
@Composable
fun GoldButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    onClick: () -> Unit,
) {
    // The same interaction source is handed to clickable below, and that is how presses reach the
    // pressed flag that drives the scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale animates over 90ms to 0.965 while pressed and back to 1 on release or cancel.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = tween(KrMotion.INSTANT),
        label = "goldPress",
    )
    // scale only changes how the button is drawn, not its measured size, so neighbors do not shift
    // while it is pressed. When enabled is false, clickable ignores taps and both the background
    // and text switch to the disabled tokens.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .scale(scale)
            .clip(RoundedCornerShape(KrRadius.md))
            .background(
                if (enabled) KrColor.Semantic.actionPrimaryBg else KrColor.Semantic.disabledBg,
            )
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = KrType.bodyLg.copy(fontWeight = FontWeight.SemiBold),
            color = if (enabled) KrColor.Semantic.actionPrimaryText else KrColor.Semantic.disabledText,
        )
    }
}

/** 描边幽灵按钮（次要动作）。 */
@Composable
fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 48.dp,
    onClick: () -> Unit,
) {
    // Unlike GoldButton, this button has no fill. Its strokeStrong border stays the same when
    // disabled; only the text color dims to m600.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.965f else 1f,
        animationSpec = tween(KrMotion.INSTANT),
        label = "ghostPress",
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .scale(scale)
            .clip(RoundedCornerShape(KrRadius.md))
            .border(1.dp, KrColor.Semantic.strokeStrong, RoundedCornerShape(KrRadius.md))
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = KrType.body,
            color = if (enabled) KrColor.Mist.m200 else KrColor.Mist.m600,
        )
    }
}

/** 徽章标签。 */
@Composable
fun Tag(text: String, color: Color = KrColor.Gold.g500, modifier: Modifier = Modifier) {
    // One color drives all three layers: a 14% alpha fill, a 35% alpha border and full-strength
    // text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(KrRadius.xs))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(KrRadius.xs))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(text, style = KrType.caption, color = color)
    }
}

/** 数值血条，数值变化以 340ms 过渡。 */
@Composable
fun HpBar(current: Int, max: Int, color: Color, label: String, modifier: Modifier = Modifier) {
    // The ratio is clamped into 0..1, for example 30/120 gives 0.25 and 150/120 gives 1. A max of
    // zero or below gives 0 instead of dividing. The label above still prints the raw current and
    // max values.
    val target = if (max <= 0) 0f else (current.toFloat() / max).coerceIn(0f, 1f)
    // On each target change, the animation runs from the bar's currently displayed fraction, so a
    // hit during an ongoing transition continues smoothly.
    val anim by animateFloatAsState(target, tween(KrMotion.SLOW), label = "hp")
    Column(modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, style = KrType.caption, color = KrColor.Mist.m400)
            Text("$current / $max", style = KrType.caption, color = KrColor.Mist.m300)
        }
        Spacer(Modifier.height(5.dp))
        // The track is always full width; the inner Box fills only the animated fraction of it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(KrRadius.pill))
                .background(KrColor.Ink.i700),
        ) {
            // The fill's gradient runs from 55% alpha at the left to the full color at the leading
            // edge.
            Box(
                Modifier
                    .fillMaxWidth(anim)
                    .height(8.dp)
                    .clip(RoundedCornerShape(KrRadius.pill))
                    .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.55f), color))),
            )
        }
    }
}

/** 细进度条。 */
@Composable
fun RowProgress(progress: Float, color: Color = KrColor.Gold.g500, modifier: Modifier = Modifier, height: Dp = 6.dp) {
    // Unlike HpBar, the fill here is not animated and jumps straight to the clamped progress
    // value.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(KrRadius.pill))
            .background(KrColor.Ink.i700),
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(height)
                .clip(RoundedCornerShape(KrRadius.pill))
                .background(color),
        )
    }
}

/** 角色头像：id 对应的内置位图，圆角裁切 + 1dp 描边。 */
@Composable
fun CharAvatar(id: String?, size: Dp, modifier: Modifier = Modifier, ring: Color = KrColor.Semantic.strokeHairline) {
    // contentDescription is null, so accessibility services treat the avatar as decorative.
    Image(
        painter = painterResource(avatarRes(id)),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(KrRadius.md))
            .border(1.dp, ring, RoundedCornerShape(KrRadius.md)),
        contentScale = ContentScale.Crop,
    )
}

/** 用户头像：优先显示自设头像（data:image/... 的 base64），缺省或解码失败时回落为 npc_diandian。 */
@Composable
fun UserAvatar(avatar: String?, size: Dp, modifier: Modifier = Modifier, ring: Color = KrColor.Gold.g600) {
    // remember is keyed on avatar, so decoding runs again only when the avatar string changes, not
    // on every recomposition.
    val bitmap = remember(avatar) {
        try {
            // Only data URIs that start with data:image/ are decoded. Any other string, or null,
            // goes straight to the fallback.
            if (avatar != null && avatar.startsWith("data:image/")) {
                // The base64 payload is everything after the first comma. If there is no comma,
                // nothing is left to decode and the result falls back.
                val b64 = avatar.substringAfter(',', "")
                // Base64.decode throws IllegalArgumentException on malformed input; the catch
                // below turns that into the fallback.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // decodeByteArray returns null for bytes it cannot read as an image, which also
                // leads to the fallback.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } else null
        } catch (e: Exception) {
            null
        }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "头像",
            modifier = modifier
                .size(size)
                .clip(RoundedCornerShape(KrRadius.md))
                .border(1.dp, ring, RoundedCornerShape(KrRadius.md)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The same modifier, size and ring are passed on, so the fallback matches a decoded avatar
        // in size and shape. The ring defaults to gold here rather than CharAvatar's hairline.
        CharAvatar("npc_diandian", size, modifier, ring)
    }
}

/** 全屏居中提示。 */
@Composable
fun LoadingBox(message: String = "灯下知界，正在展开…") {
    // The box fills the screen and centers a large gold 知 glyph above the message.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("知", style = KrType.display, color = KrColor.Gold.g500)
            Spacer(Modifier.height(KrSpace.sm))
            Text(message, style = KrType.small, color = KrColor.Mist.m500)
        }
    }
}

/**
 * A full-screen error view: a fixed danger-colored heading above the caller's message, centered
 * and inset by xl padding.
 */
@Composable
fun ErrorBox(message: String, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize().padding(KrSpace.xl), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("接口未通", style = KrType.title, color = KrColor.Signal.danger)
            Spacer(Modifier.height(KrSpace.sm))
            Text(message, style = KrType.small, color = KrColor.Mist.m400, textAlign = TextAlign.Center)
            // The retry button appears only when onRetry is given. Its width(160.dp) comes before
            // GhostButton's own fillMaxWidth, so the button fills 160dp, not the screen.
            if (onRetry != null) {
                Spacer(Modifier.height(KrSpace.lg))
                GhostButton("重试", onClick = onRetry, modifier = Modifier.width(160.dp))
            }
        }
    }
}

/** 区段标题。 */
@Composable
fun SectionTitle(text: String, subtitle: String? = null) {
    // Draws a 3×14dp gold accent bar in front of the title.
    Row(Modifier.fillMaxWidth().padding(bottom = KrSpace.sm), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).height(14.dp).clip(RoundedCornerShape(2.dp)).background(KrColor.Gold.g500))
        Spacer(Modifier.width(KrSpace.sm))
        Text(text, style = KrType.bodyLg.copy(fontWeight = FontWeight.SemiBold), color = KrColor.Mist.m200)
        Spacer(Modifier.width(KrSpace.sm))
        // When subtitle is null, nothing follows the title except the trailing spacer above.
        if (subtitle != null) {
            Text(subtitle, style = KrType.caption, color = KrColor.Mist.m500)
        }
    }
}

/** 先贤主题色：服务端给出的 #RRGGBB，空缺或无法解析时回落为金色。 */
fun SchoolColor(tone: String): Color =
    try { Color(android.graphics.Color.parseColor(tone)) } catch (e: IllegalArgumentException) { KrColor.Gold.g500 }

/** 未解锁先贤的封印标签。 */
fun sealedLabel(level: Int): String = "Lv.$level 解锁"

/** 评级色：S 金、A 符文紫，其余用调用方给的回落色。 */
fun gradeColor(grade: String, fallback: Color): Color = when (grade) {
    "S" -> KrColor.Gold.g400
    "A" -> KrColor.Rune.r300
    else -> fallback
}

/** 可选中的卡片：选中时金色描边、底色提亮，整卡可点。 */
@Composable
fun OutlineGoldCard(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(KrRadius.md))
            .background(if (selected) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel)
            .border(1.dp, if (selected) KrColor.Gold.g500 else KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.md))
            .clickable { onClick() }
            .padding(KrSpace.md),
        contentAlignment = Alignment.Center,
    ) { content() }
}
