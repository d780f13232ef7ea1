/*
 * Renders a three-page onboarding guide as one Compose column whose current page index lives in a
 * remembered integer state. That index picks the GuideStep shown in the text block, and it also
 * drives the highlighted pill in the step indicator and the wide dot in the progress row. The
 * bottom button advances the index until the last page, where it hands control back through
 * onDone, as the skip link does on any page. A weighted spacer separates the explanatory text from
 * the footer, so the speech hint, dots and button sit at the bottom.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The list is rebuilt on every recomposition, but its content is fixed, so indexing it by step
    // gives the same page each time; its size sets lastIndex and the number of progress dots.
    val steps = listOf(
        GuideStep(
            "第一课 · 出招", "出招，就是出题",
            "先选一位先贤出战，他会替你提出问题。答得越快越准，招式就越重；学派不同，打法也不同——牛顿锁定，居里破甲，苏轼增益。",
            "出招",
        ),
        GuideStep(
            "第二课 · 应招", "应招，就是作答",
            "题干展开后 15 秒内选出答案。答对造成伤害并累积连击；答错或被反制会掉生命，错题自动收入错题本，随时可以复习。",
            "应招",
        ),
        GuideStep(
            "第三课 · 结算", "击穿知识核",
            "五招之内击溃渊雾兽的知识核，结算评级、学识与段位。评级越高，学识越多；段位从童生一路升到进士。",
            "结算",
        ),
    )
    // Held with remember, so the page survives recomposition but restarts at 0 if the screen
    // leaves composition; it only grows through the button below, which keeps it within
    // 0..lastIndex.
    var step by remember { mutableIntStateOf(0) }
    val s = steps[step]
    // With three steps lastIndex is 2, so last is true only on the third page.
    val last = step == steps.lastIndex

    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = KrSpace.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(KrSpace.base))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("点点 · 知识精灵", style = KrType.caption, color = KrColor.Gold.g400)
            Spacer(Modifier.weight(1f))
            // Skipping calls onDone at once from any page, without moving step forward.
            Text("跳过", style = KrType.small, color = KrColor.Mist.m500,
                modifier = Modifier.clickable { onDone() }.padding(KrSpace.sm))
        }
        Spacer(Modifier.height(KrSpace.xl))

        // 点点立绘（带金色光晕）
        Box(
            Modifier.size(148.dp).clip(RoundedCornerShape(KrRadius.pill))
                .background(Brush.radialGradient(listOf(KrColor.Gold.g500.copy(alpha = 0.22f), Color.Transparent))),
            contentAlignment = Alignment.Center,
        ) { CharAvatar("npc_diandian", 128.dp, ring = KrColor.Gold.g600.copy(alpha = 0.7f)) }
        Spacer(Modifier.height(KrSpace.lg))

        // 三招步骤指示
        Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.sm), verticalAlignment = Alignment.CenterVertically) {
            // These labels are listed separately from steps, so they must stay in the same order
            // and count for index i to line up with step.
            listOf("出招", "应招", "结算").forEachIndexed { i, name ->
                val active = i == step
                Box(
                    Modifier.clip(RoundedCornerShape(KrRadius.pill))
                        .background(if (active) KrColor.Gold.g500.copy(alpha = 0.18f) else Color.Transparent)
                        .border(1.dp, if (active) KrColor.Gold.g500 else KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.pill))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text(name, style = KrType.caption, color = if (active) KrColor.Gold.g300 else KrColor.Mist.m600)
                }
                // The check i < 2 places a chevron after the first two pills only; on step 1, for
                // example, the middle pill is gold and chevrons follow indices 0 and 1.
                if (i < 2) Text("›", style = KrType.caption, color = KrColor.Mist.m600)
            }
        }
        Spacer(Modifier.height(KrSpace.lg))

        Text(s.kicker, style = KrType.caption, color = KrColor.Gold.g400)
        Spacer(Modifier.height(KrSpace.xs))
        Text(s.title, style = KrType.headline, color = KrColor.Paper.p100)
        Spacer(Modifier.height(KrSpace.md))
        Text(s.body, style = KrType.body, color = KrColor.Mist.m400, textAlign = TextAlign.Center)

        // The weight takes up all spare height, pushing the footer down however long the body text
        // is.
        Spacer(Modifier.weight(1f))
        // 语音朗读提示（可关闭）
        Text(if (KrApi.speechOn) "语音朗读已开启 · 可在「我的」中关闭" else "语音朗读已关闭 · 可在「我的」中开启",
            style = KrType.caption, color = KrColor.Mist.m600)
        Spacer(Modifier.height(KrSpace.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.xs)) {
            steps.indices.forEach { i ->
                Box(
                    Modifier.height(4.dp).width(if (i == step) 22.dp else 8.dp).clip(RoundedCornerShape(KrRadius.pill))
                        .background(if (i == step) KrColor.Gold.g500 else KrColor.Ink.i650),
                )
            }
        }
        Spacer(Modifier.height(KrSpace.base))
        // On step 0 a tap sets step to 1 and the label shows that page's flowing text; on step 2
        // the label changes and the tap calls onDone instead of incrementing, so step never
        // reaches 3.
        GoldButton(if (last) "进入第一战" else "下一步 · ${s.flowing}", onClick = { if (last) onDone() else step++ })
        Spacer(Modifier.height(KrSpace.xl))
    }
}
