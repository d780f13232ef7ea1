/*
 * Renders the end-of-battle settlement screen from a single SettleResult as one scrolling column.
 * From top to bottom it shows the outcome headlines, a circular star badge, optional promotion
 * tags, a stat panel, a progress hint and two buttons. The screen keeps no state of its own. Every
 * value shown is read from result, and both navigation choices go back to the caller through
 * onBack and onAgain.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import kotlin.math.roundToInt

// ── 结算 ────────────────────────────────────────
@Composable
fun ResultScreen(result: SettleResult, onBack: () -> Unit, onAgain: () -> Unit) {
    // statusBarsPadding sits before verticalScroll, so the scroll viewport itself starts below the
    // status bar and content never scrolls under it. The horizontal padding comes after the scroll
    // and applies to the scrolled content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = KrSpace.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(KrSpace.xxl))
        // A star value of 2 or more switches to gold. The same threshold picks the badge border
        // below, so the headline and badge always agree.
        Text(starText(result.star), color = if (result.star >= 2) KrColor.Gold.g400 else KrColor.Mist.m400, style = KrType.headline)
        Spacer(Modifier.height(KrSpace.xs))
        // Both this headline and the subtitle below are chosen only by result.win, independent of
        // the star count.
        Text(if (result.win) "雾兽溃散" else "雾兽仍存", color = if (result.win) KrColor.Gold.g400 else KrColor.Mist.m300, style = KrType.headline)
        Spacer(Modifier.height(KrSpace.xs))
        Text(if (result.win) "知识核已被点亮" else "再练一招，便可破局", color = KrColor.Mist.m500, style = KrType.small)

        Spacer(Modifier.height(KrSpace.lg))
        // The 66.dp radius is half of the 132.dp size, so the clip gives a full circle. clip comes
        // before background so the fill is circular, and the border reuses the same shape to
        // follow that outline.
        Box(
            Modifier.size(132.dp).clip(RoundedCornerShape(66.dp)).scale(popInScale(120))
                .background(KrColor.Ink.i800).border(1.dp, if (result.star >= 2) KrColor.Gold.g600 else KrColor.Semantic.strokeStrong, RoundedCornerShape(66.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${result.star}", color = KrColor.Gold.g400, style = KrType.hero)
                Text("星级", color = KrColor.Mist.m500, style = KrType.caption)
            }
        }

        // The row is composed only when at least one flag is set. When both are set, the stage tag
        // comes first.
        if (result.levelUp || result.stageUp) {
            Spacer(Modifier.height(KrSpace.md))
            Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.sm)) {
                if (result.stageUp) Tag("段位晋升 · ${result.stageName}", KrColor.Gold.g400)
                if (result.levelUp) Tag("等级提升 · Lv.${result.level}", KrColor.Signal.success)
            }
        }

        Spacer(Modifier.height(KrSpace.lg))
        KrPanel(Modifier.fillMaxWidth()) {
            // accuracy is read as a fraction: 0.857 becomes 85.7 and rounds to 86%. correct and
            // total are shown as given, not used to recompute it.
            ResultStat("答对", "${result.correct} / ${result.total} · ${(result.accuracy * 100).roundToInt()}%")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("学识", "+${result.expGain}")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("知界力 SI", "+${result.siGain}")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("学识币", "+${result.coinGain}")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("最大连击", "${result.maxCombo}")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("剩余生命", "${result.hpLeft} / ${result.maxPlayerHp}")
            Spacer(Modifier.height(KrSpace.sm))
            ResultStat("段位 · 等级", "${result.stageName} · Lv.${result.level}")
        }

        Spacer(Modifier.height(KrSpace.base))
        // A null nextExp means no further stage exists, so nextName and toNext are not read at
        // all.
        Text(
            if (result.nextExp != null) "距 ${result.nextName} 还需 ${result.toNext} 学识" else "已达最高段位 · 院士",
            color = KrColor.Mist.m500, style = KrType.caption,
        )
        // A wrongOpen of zero or less hides the review reminder.
        if (result.wrongOpen > 0) {
            Spacer(Modifier.height(KrSpace.xs))
            Text("错题本还有 ${result.wrongOpen} 题待复习", color = KrColor.Signal.warn, style = KrType.caption)
        }

        Spacer(Modifier.height(KrSpace.xxl))
        GoldButton("返回战场", onClick = onBack)
        Spacer(Modifier.height(KrSpace.md))
        GhostButton("再来一战", onClick = onAgain)
        Spacer(Modifier.height(KrSpace.xxl))
    }
}
