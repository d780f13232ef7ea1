/*
 * Builds the path screen, which shows the stage track, the user's level and experience progress,
 * and a ranking board for the user's stage with three switchable metrics. It also defines a dialog
 * that lists every stage. A LaunchedEffect keyed on `reload` and `retry` fills the `stages`,
 * `board` and `boardNote` state holders from KrApi, and the layout recomposes as they change. A
 * failed stage load replaces the whole body with ErrorBox, whose retry callback bumps `retry` and
 * restarts the effect. A failed rank load only empties the board and sets a note, so the rest of
 * the page still shows.
 */
package com.ixtetor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

// ---------- 修行路径（任务系）----------
@Composable
fun PathScreen(profile: UserProfile, reload: Int) {
    // Holds the stage list, written only by the effect below and passed to StageTrailDialog. It
    // stays empty until the first successful load, so the dialog shows no stage rows before then.
    val stages = remember { mutableStateOf<List<Stage>>(emptyList()) }
    // Stays null before the rank load finishes and after it fails. The elvis fallbacks in the row
    // selection below turn null into an empty list, so that case draws the empty-state text.
    val board = remember { mutableStateOf<RankBoard?>(null) }
    // Set only when the rank request throws, and cleared at the start of every effect run. When
    // set, it takes the place of both empty-state hints under the board.
    val boardNote = remember { mutableStateOf<String?>(null) }
    // 0=知识力CP 1=学识力SI 2=奋斗力ST
    val rankMode = remember { mutableIntStateOf(0) }
    // Holds the message of a failed stage load. While it is non-null, the body shows ErrorBox
    // instead of any content.
    val error = remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter. ErrorBox increments it, and because it is an effect
    // key, each increment reruns the load.
    val retry = remember { mutableIntStateOf(0) }

    // Changing `reload` or `retry` cancels the running load and starts a new one. `error` and
    // `boardNote` are reset first so a retry does not keep the previous failure. `stages` and
    // `board` keep their old values until they are overwritten.
    LaunchedEffect(reload, retry.intValue) {
        error.value = null
        boardNote.value = null
        try {
            // Stages load first and the rank request waits for this call, so the rank request is
            // never sent when this call throws.
            stages.value = KrApi.stages()
        } catch (e: Exception) {
            // 关卡图失败才是真大错（核心数据），其它板块失败只置空不阻断
            error.value = e.message
            // The early return skips the rank request, so `board` keeps whatever an earlier run
            // stored.
            return@LaunchedEffect
        }
        // 排行榜独立容错：服务未升级到 v1.3.1 时只显示空态，不挡住页面
        try {
            // Runs only after `stages` has loaded successfully. Its failure is caught separately
            // so it cannot set `error`.
            board.value = KrApi.rank()
        } catch (e: Exception) {
            boardNote.value = "榜单暂不可用：服务端需升级到 v1.3.1"
            // Clearing the board keeps rows from an earlier successful load from showing beside
            // the unavailability note.
            board.value = null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        TopBar("修行路径", "八段位 · 1–80 级")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)
        ) {
            // `let` returns the Unit from ErrorBox, which is not null, so the `run` branch
            // composes only when `error` is null.
            error.value?.let { ErrorBox(it) { retry.intValue++ } } ?: run {
                // 等级与经验（接口真值）+ 可点的段位升级轨迹
                val showTrail = remember { mutableStateOf(false) }
                KrPanel(Modifier.fillMaxWidth().padding(bottom = KrSpace.md)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Tag("Lv.${profile.level}", KrColor.Gold.g400)
                        Spacer(Modifier.width(KrSpace.sm))
                        Tag(profile.stageName, KrColor.Gold.g500)
                        Spacer(Modifier.width(4.dp))
                        // 升级轨迹入口：不占大块卡，点小图标/文字展开
                        androidx.compose.material3.Text(
                            "❖",
                            color = KrColor.Gold.g400,
                            style = KrType.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
                            modifier = Modifier
                                .clickable { showTrail.value = true }
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                        Spacer(Modifier.weight(1f))
                        androidx.compose.material3.Text("${profile.exp} 学识", color = KrColor.Mist.m400, style = KrType.caption)
                    }
                    Spacer(Modifier.height(KrSpace.sm))
                    // Progress is `levelExp / max(levelNeed, 1)`, clamped to 0..1. For example,
                    // 30/120 gives 0.25. A `levelNeed` of 0 divides by 1 instead of failing, and
                    // `levelExp` above `levelNeed` caps the bar at full.
                    RowProgress(
                        (profile.levelExp.toFloat() / profile.levelNeed.coerceAtLeast(1)).coerceIn(0f, 1f)
                    )
                    Spacer(Modifier.height(KrSpace.xs))
                    // A null `nextExp` marks the top stage, so it shows the reached-max text.
                    // Otherwise the line shows `nextName` and `toNext`.
                    androidx.compose.material3.Text(
                        "本级 ${profile.levelExp}/${profile.levelNeed}" +
                            (if (profile.nextExp != null) " · 距 ${profile.nextName} 还需 ${profile.toNext}" else " · 已达最高段位") +
                            " · 点 ❖ 查看升学轨迹",
                        color = KrColor.Mist.m500,
                        style = KrType.caption
                    )
                }
                // The dialog is composed only while `showTrail` is true. Its dismiss callback sets
                // the flag back to false, which removes it.
                if (showTrail.value) {
                    StageTrailDialog(stages.value, profile.stageName) { showTrail.value = false }
                }


                // —— 同段位榜单：单列切换 ——
                SectionTitle("同段位榜单", "知识力 CP · 学识力 SI · 奋斗力 ST")
                // The order of these labels must match the `rankMode` indices 0, 1, 2 used by the
                // row selection and the value column below.
                val modes = listOf("知识力 CP", "学识力 SI", "奋斗力 ST")
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(KrRadius.md))
                        .background(KrColor.Ink.i800)
                        .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.md))
                        .padding(3.dp)
                ) {
                    // Each tab takes an equal share of the width. Tapping a tab stores its index
                    // in `rankMode`, which recomposes both the chosen list and the value text.
                    modes.forEachIndexed { idx, label ->
                        val on = rankMode.intValue == idx
                        Box(
                            Modifier.weight(1f).height(38.dp)
                                .clip(RoundedCornerShape(KrRadius.sm))
                                .background(if (on) KrColor.Gold.g600.copy(alpha = 0.18f) else Color.Transparent)
                                .clickable { rankMode.intValue = idx },
                            contentAlignment = Alignment.Center
                        ) {
                            androidx.compose.material3.Text(
                                label,
                                color = if (on) KrColor.Gold.g400 else KrColor.Mist.m500,
                                style = KrType.caption.copy(
                                    fontWeight = if (on) androidx.compose.ui.text.font.FontWeight.SemiBold
                                    else androidx.compose.ui.text.font.FontWeight.Normal
                                )
                            )
                        }
                    }
                }
                Spacer(Modifier.height(KrSpace.md))

                val b = board.value
                // Mode 0 picks `cp`, 1 picks `si`, and every other value falls to `st`. A null
                // board yields an empty list in each branch.
                val rows: List<RankRow> = when (rankMode.intValue) {
                    0 -> b?.cp ?: emptyList()
                    1 -> b?.si ?: emptyList()
                    else -> b?.st ?: emptyList()
                }
                // With no rows, the failure note wins if present. Otherwise mode 2 gets the
                // ST-specific hint and modes 0 and 1 share the generic one.
                if (rows.isEmpty()) {
                    androidx.compose.material3.Text(
                        boardNote.value ?: if (rankMode.intValue == 2) "今日暂无出战记录，出战一场即可登上奋斗力 ST 榜。"
                        else "同段位暂无其他行者，先上榜的就是你。",
                        color = KrColor.Mist.m500, style = KrType.caption
                    )
                } else {
                    // Rank numbers come from list position (`i + 1`), so rows appear in the
                    // server's order. The first three numbers are gold, and a row flagged `me`
                    // gets a highlighted panel and a "(me)" suffix.
                    rows.forEachIndexed { i, row ->
                        KrPanel(
                            Modifier.fillMaxWidth().padding(bottom = KrSpace.sm),
                            fill = if (row.me) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel,
                            stroke = if (row.me) KrColor.Gold.g600.copy(alpha = 0.5f) else KrColor.Semantic.strokeHairline,
                            padding = KrSpace.sm
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                androidx.compose.material3.Text(
                                    "${i + 1}",
                                    modifier = Modifier.width(30.dp),
                                    color = if (i < 3) KrColor.Gold.g400 else KrColor.Mist.m500,
                                    style = KrType.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                )
                                Column(Modifier.weight(1f)) {
                                    androidx.compose.material3.Text(
                                        row.nickname + (if (row.me) "（我）" else ""),
                                        color = KrColor.Mist.m200,
                                        style = KrType.small.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                                    )
                                    androidx.compose.material3.Text(
                                        "Lv.${row.level} · ${row.stage}",
                                        color = KrColor.Mist.m500, style = KrType.caption
                                    )
                                }
                                // Uses the same mode index as the row selection, so the shown
                                // value always matches the active list. For example, mode 2 shows
                                // today's count.
                                androidx.compose.material3.Text(
                                    when (rankMode.intValue) {
                                        0 -> "${row.cp} CP"
                                        1 -> "${row.si} SI"
                                        else -> "今日 ${row.st} 次"
                                    },
                                    color = KrColor.Gold.g300,
                                    style = KrType.small.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                                )
                            }
                        }
                    }
                }
                // Bottom spacing keeps the last row clear of the scroll end.
                Spacer(Modifier.height(KrSpace.xl))
            }
        }
    }
}

// ---------- 关卡轨迹弹层（可点的八段位升级轨迹）----------
@Composable
private fun StageTrailDialog(stages: List<Stage>, currentName: String, onDismiss: () -> Unit) {
    // A back press or an outside tap reaches `onDismissRequest`. The "收起" text calls the same
    // `onDismiss`, so both paths close the dialog the same way.
    Dialog(onDismissRequest = onDismiss) {
        androidx.compose.foundation.layout.Box(
            Modifier
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(KrRadius.lg))
                .background(KrColor.Ink.i900)
                .border(1.dp, KrColor.Gold.g600.copy(alpha = 0.5f), RoundedCornerShape(KrRadius.lg))
        ) {
            // The stage list scrolls inside the dialog, so a long list stays within the 90%-width
            // box.
            Column(Modifier.fillMaxWidth().padding(KrSpace.base).verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Text(
                        "❖ 升学轨迹", color = KrColor.Gold.g400,
                        style = KrType.h2.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                    androidx.compose.material3.Text(
                        "收起", color = KrColor.Mist.m400, style = KrType.caption,
                        modifier = Modifier.clickable { onDismiss() }.padding(4.dp)
                    )
                }
                androidx.compose.material3.Text(
                    "当前：$currentName · 八段位 1–80 级，点节点看本阶定位", color = KrColor.Mist.m500,
                    style = KrType.caption,
                    modifier = Modifier.padding(top = 2.dp, bottom = KrSpace.sm)
                )
                // The current stage is found by exact name match with `currentName`. If no name
                // matches, no panel is highlighted and every panel starts collapsed. The badge
                // number is the list position plus one.
                stages.forEachIndexed { i, s ->
                    val cur = s.name == currentName
                    KrPanel(
                        Modifier.fillMaxWidth().padding(bottom = KrSpace.xs),
                        fill = if (cur) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel,
                        stroke = if (cur) KrColor.Gold.g600.copy(alpha = 0.5f) else KrColor.Semantic.strokeHairline,
                        padding = KrSpace.sm
                    ) {
                        // 标题行常显；解读默认收起、点开展开，避免平铺一屏读不完
                        var open by remember { mutableStateOf(cur) } // 当前段位默认展开
                        // The inner description panel reuses the outer fill so the expanded text
                        // blends into its stage card.
                        val panelFill = if (cur) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel
                        Column(Modifier.fillMaxWidth()) {
                            // Each panel's `open` state is remembered by its position in the loop
                            // and starts as `cur`. Tapping the header row flips it.
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { open = !open }) {
                                Tag("${i + 1}", if (cur) KrColor.Gold.g600 else KrColor.Mist.m500)
                                Spacer(Modifier.width(KrSpace.xs))
                                // The string template calls the Stage's own `toString` and then
                                // appends its level range, for example "Lv.1-10".
                                androidx.compose.material3.Text(
                                    "$s  · Lv.${s.minLevel}-${s.maxLevel}",
                                    color = if (cur) KrColor.Gold.g400 else KrColor.Mist.m200,
                                    style = KrType.small.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                                    modifier = Modifier.weight(1f)
                                )
                                // The current stage keeps its "当前" label next to the arrow, while
                                // other stages show only ▾ when open or ▸ when closed.
                                androidx.compose.material3.Text(
                                    if (cur) "当前 ${if (open) "▾" else "▸"}" else (if (open) "▾" else "▸"),
                                    color = KrColor.Mist.m500, style = KrType.caption
                                )
                            }
                            // The description is looked up through `StageInfo.of` by stage name,
                            // and only while the panel is open.
                            if (open) KrPanel(Modifier.fillMaxWidth().padding(top = KrSpace.xs), fill = panelFill, padding = KrSpace.sm) {
                                androidx.compose.material3.Text(
                                    StageInfo.of(s.name).desc, color = KrColor.Mist.m300, style = KrType.small
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
