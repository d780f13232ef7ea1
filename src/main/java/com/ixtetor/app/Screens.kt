/*
 * Turns internal codes for question types, skill types and effects into Chinese display labels,
 * and draws a three-star rating as text; every function is a pure lookup with no shared state.
 */
package com.ixtetor.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrMotion
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State

/**
 * Any unrecognised code falls back to the single-choice label, the same label "single" gets.
 */
fun qtypeLabel(qtype: String): String = when (qtype) {
    "single" -> "单选"
    "match" -> "连线"
    "drag" -> "拖拽"
    "judge" -> "判断"
    "composite" -> "综合"
    "sort" -> "排序"
    "map" -> "地图"
    "figure" -> "图形"
    else -> "单选"
}

/** 技能类型中文标签：基础 / 专精 / 奥义。 */
fun skillTypeLabel(type: String): String = when (type) {
    "basic" -> "基础"
    "expert" -> "专精"
    "ultimate" -> "奥义"
    else -> "招式"
}

/** 效果码转中文，未知效果码原样返回。 */
fun effectLabel(effect: String): String = when (effect) {
    "traction" -> "对手答题时间 −20%"
    "guard60" -> "下回合减伤 40%"
    "heal8" -> "命中回复 8% 生命"
    "seal" -> "封锁对手一个招式"
    "ren" -> "累计减伤（叠 2 层）"
    "aoe" -> "团战对全体生效"
    "strict" -> "必须完全正确才算命中"
    "punish" -> "答错追加 30% 伤害"
    "pierce" -> "无视 10% 防御"
    "time_up" -> "下回合答题 +8 秒"
    "combo2", "combo" -> "连击加成"
    "atk_up" -> "本局攻击 +20%（叠 2 层）"
    "vulnerable" -> "3 回合内敌方承伤 +25%"
    "" -> ""
    else -> effect
}

/**
 * Both counts are clamped, so the result is always three characters. For example, star 5 gives
 * "★★★" and star −1 gives "☆☆☆".
 */
fun starText(star: Int): String {
    val full = "★".repeat(star.coerceIn(0, 3))
    val empty = "☆".repeat((3 - star).coerceIn(0, 3))
    return full + empty
}

/*
 * Renders a fixed-width, selectable hero card and a small label-over-value chip, both styled with
 * the shared design tokens. HeroCard keeps no selection state of its own: the caller passes
 * `selected` and reacts through `onClick`. When `selected` flips, the card animates its fill and
 * stroke. It tints the avatar ring and subject caption with the hero's subject color and shows
 * exactly one status tag.
 */



@Composable
fun HeroCard(hero: Hero, selected: Boolean, onClick: ()->Unit) {
    val subColor = subjectColor(hero.mainSubject)
    // Fill and stroke both use 220 ms tweens, so they fade together whenever `selected` changes.
    // The label strings only name the animations for tooling.
    val bg by animateColorAsState(if (selected) KrColor.Ink.i750 else KrColor.Ink.i850, tween(KrMotion.BASE), label = "heroCardBg")
    val border by animateColorAsState(if (selected) KrColor.Gold.g500 else KrColor.Semantic.strokeHairline, tween(KrMotion.BASE), label = "heroCardStroke")
    // Modifier order matters here. `clip` precedes `background` so the fill gets rounded corners,
    // and `clickable` precedes `padding` so taps on the padding also reach `onClick`.
    Column(Modifier.width(158.dp).clip(RoundedCornerShape(KrRadius.lg)).background(bg)
        .border(1.dp, border, RoundedCornerShape(KrRadius.lg)).clickable { onClick() }.padding(KrSpace.md),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The avatar ring uses the subject color at half opacity, so it reads softer than the
        // full-strength subject caption below it.
        CharAvatar(hero.avatar, 72.dp, ring = subColor.copy(alpha=.5f))
        Spacer(Modifier.height(KrSpace.sm))
        Text(hero.name, color = KrColor.Mist.m200, style = KrType.body.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(2.dp))
        Text("主修 ${subjectLabel(hero.mainSubject)}", color = subColor, style = KrType.caption)
        Spacer(Modifier.height(KrSpace.xxs))
        // Locked heroes get a warning tag built from `unlockLevel`, e.g. level 5 gives "Lv.5 …".
        // Otherwise extended heroes get the season tag, and the rest show their role, falling back
        // to a fixed label when the role is empty.
        if (!hero.unlocked) Tag("Lv.${hero.unlockLevel} 解锁", KrColor.Signal.warn) else if (hero.extended) Tag("赛季", KrColor.Mist.m400) else Tag(hero.role.ifEmpty { "先贤" }, KrColor.Mist.m400)
        Spacer(Modifier.height(KrSpace.xs))
        // The motto is capped at two centered lines with an ellipsis.
        Text(hero.motto, color = KrColor.Mist.m500, style = KrType.caption, maxLines=2, overflow=TextOverflow.Ellipsis, textAlign=TextAlign.Center)
    }
}
@Composable
fun MiniFact(label: String, v: String) {
    // The chip is a 4%-opacity white fill, clipped and outlined with the same small radius.
    Column(Modifier.clip(RoundedCornerShape(KrRadius.sm)).background(Color.White.copy(alpha=.04f))
        .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.sm)).padding(horizontal = 10.dp, vertical = 5.dp)) {
        Text(label, color = KrColor.Mist.m600, style = KrType.caption); Text(v, color = KrColor.Mist.m200, style = KrType.small.copy(fontWeight=FontWeight.SemiBold))
    }
}

/*
 * Renders one list row for a monster inside a panel. The row holds an avatar ringed in the
 * subject's colour, a text column (name with subject tag, core, a clipped description, a stats
 * line) and a gold challenge button that calls onFight. The accent colour is computed once from
 * the subject and shared by the avatar ring and the tag. The difficulty passes through a private
 * two-decimal formatter.
 */


@Composable
fun MonsterRow(monster: Monster, onFight: () -> Unit) {
    // Computed once so the avatar ring (at 45% opacity) and the subject tag always show the same
    // colour.
    val accent = subjectColor(monster.subject)
    KrPanel(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharAvatar(
                id = monster.avatar,
                size = 64.dp,
                ring = accent.copy(alpha = 0.45f),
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
                Spacer(Modifier.height(KrSpace.xxs))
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

/*
 * Builds the path screen, which shows the stage track, the user's level and experience progress,
 * and a ranking board for the user's stage with three switchable metrics. It also defines a dialog
 * that lists every stage. A LaunchedEffect keyed on `reload` and `retry` fills the `stages`,
 * `board` and `boardNote` state holders from KrApi, and the layout recomposes as they change. A
 * failed stage load replaces the whole body with ErrorBox, whose retry callback bumps `retry` and
 * restarts the effect. A failed rank load only empties the board and sets a note, so the rest of
 * the page still shows.
 */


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
            ensureActive()
            // 关卡图失败才是真大错（核心数据），其它板块失败只置空不阻断
            error.value = e.message ?: "加载失败"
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
            ensureActive()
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
                        Spacer(Modifier.width(KrSpace.xxs))
                        // 升级轨迹入口：不占大块卡，点小图标/文字展开
                        Text(
                            "❖",
                            color = KrColor.Gold.g400,
                            style = KrType.body.copy(fontWeight = FontWeight.Bold),
                            modifier = Modifier
                                .clickable { showTrail.value = true }
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        )
                        Spacer(Modifier.weight(1f))
                        Text("${profile.exp} 学识", color = KrColor.Mist.m400, style = KrType.caption)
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
                    Text(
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
                            Text(
                                label,
                                color = if (on) KrColor.Gold.g400 else KrColor.Mist.m500,
                                style = KrType.caption.copy(
                                    fontWeight = if (on) FontWeight.SemiBold
                                    else FontWeight.Normal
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
                    Text(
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
                            background = if (row.me) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel,
                            borderColor = if (row.me) KrColor.Gold.g600.copy(alpha = 0.5f) else KrColor.Semantic.strokeHairline,
                            padding = KrSpace.sm
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${i + 1}",
                                    modifier = Modifier.width(30.dp),
                                    color = if (i < 3) KrColor.Gold.g400 else KrColor.Mist.m500,
                                    style = KrType.body.copy(fontWeight = FontWeight.Bold)
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        row.nickname + (if (row.me) "（我）" else ""),
                                        color = KrColor.Mist.m200,
                                        style = KrType.small.copy(fontWeight = FontWeight.SemiBold)
                                    )
                                    Text(
                                        "Lv.${row.level} · ${row.stage}",
                                        color = KrColor.Mist.m500, style = KrType.caption
                                    )
                                }
                                // Uses the same mode index as the row selection, so the shown
                                // value always matches the active list. For example, mode 2 shows
                                // today's count.
                                Text(
                                    when (rankMode.intValue) {
                                        0 -> "${row.cp} CP"
                                        1 -> "${row.si} SI"
                                        else -> "今日 ${row.st} 次"
                                    },
                                    color = KrColor.Gold.g300,
                                    style = KrType.small.copy(fontWeight = FontWeight.SemiBold)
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
        Box(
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
                    Text(
                        "❖ 升学轨迹", color = KrColor.Gold.g400,
                        style = KrType.title.copy(fontWeight = FontWeight.SemiBold)
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        "收起", color = KrColor.Mist.m400, style = KrType.caption,
                        modifier = Modifier.clickable { onDismiss() }.padding(4.dp)
                    )
                }
                Text(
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
                        background = if (cur) KrColor.Ink.i750 else KrColor.Semantic.surfacePanel,
                        borderColor = if (cur) KrColor.Gold.g600.copy(alpha = 0.5f) else KrColor.Semantic.strokeHairline,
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
                                // The stage's name followed by its level range, for example "Lv.1-10".
                                Text(
                                    "${s.name}  · Lv.${s.minLevel}-${s.maxLevel}",
                                    color = if (cur) KrColor.Gold.g400 else KrColor.Mist.m200,
                                    style = KrType.small.copy(fontWeight = FontWeight.SemiBold),
                                    modifier = Modifier.weight(1f)
                                )
                                // The current stage keeps its "当前" label next to the arrow, while
                                // other stages show only ▾ when open or ▸ when closed.
                                Text(
                                    if (cur) "当前 ${if (open) "▾" else "▸"}" else (if (open) "▾" else "▸"),
                                    color = KrColor.Mist.m500, style = KrType.caption
                                )
                            }
                            // The description is looked up through `StageInfo.of` by stage name,
                            // and only while the panel is open.
                            if (open) KrPanel(Modifier.fillMaxWidth().padding(top = KrSpace.xs), background = panelFill, padding = KrSpace.sm) {
                                Text(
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

/*
 * Shows a codex of heroes and monsters. A LaunchedEffect keyed on refreshKey and a retry counter
 * fetches both lists through KrApi into remembered state. The screen then draws either an error
 * box or two sections: a two-column grid of hero cards and a stacked list of monster panels.
 * CodexHeroCard holds no state of its own. It gets an open flag and a click callback from the
 * screen, which keeps the single selectedHero id.
 */


@Composable
fun CodexScreen(refreshKey: Int) {
    // Both lists start empty, so the top bar shows zero counts until the first fetch finishes.
    var heroes by remember { mutableStateOf(listOf<Hero>()) }
    var monsters by remember { mutableStateOf(listOf<Monster>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter only serves as an effect key. Incrementing it from the error box restarts the
    // fetch.
    var retry by remember { mutableIntStateOf(0) }
    var selectedHero by remember { mutableStateOf<String?>(null) }
    // Changing refreshKey or retry cancels any running fetch and starts a new one. Clearing error
    // first hides the error box while the new attempt runs.
    LaunchedEffect(refreshKey, retry) {
        error = null
        // The two calls run one after the other. If heroes() succeeds and codex() throws, the new
        // hero list is kept alongside the previous monster list.
        try {
            heroes = KrApi.heroes()
            monsters = KrApi.codex()
        } catch (ex: Exception) {
            ensureActive()
            error = ex.message ?: "加载失败"
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The second count covers only monsters with seen set, so 3 seen out of 10 renders as 3 /
        // 10.
        TopBar("图鉴", "先贤 ${heroes.size} 位 · 雾兽 ${monsters.count { it.seen }} / ${monsters.size}")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            if (error != null) {
                // The !! is needed because error is a delegated var, which Kotlin will not
                // smart-cast after the null check.
                ErrorBox(error!!) { retry++ }
            } else {
                SectionTitle("先贤图鉴", "先贤即学派，不是抽卡")
                // Heroes are laid out two per row. For example, 5 heroes give rows of 2, 2 and 1.
                heroes.chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(KrSpace.md)) {
                        row.forEach { hero ->
                            CodexHeroCard(hero, selectedHero == hero.id, Modifier.weight(1f)) {
                                // Tapping the open card closes it, and tapping another card moves
                                // the selection there. At most one card is expanded at a time.
                                selectedHero = if (selectedHero == hero.id) null else hero.id
                            }
                        }
                        // The filler keeps a lone last card at half width instead of stretching it
                        // across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(KrSpace.md))
                }

                Spacer(Modifier.height(KrSpace.lg))
                SectionTitle("雾兽档案", "用知识击穿知识核")
                monsters.forEach { m ->
                    val tone = subjectColor(m.subject)
                    KrPanel(Modifier.fillMaxWidth().padding(bottom = KrSpace.md)) {
                        Row {
                            CharAvatar(m.avatar, 84.dp, ring = tone.copy(alpha = 0.45f))
                            Spacer(Modifier.width(KrSpace.md))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(m.name, color = KrColor.Paper.p100, style = KrType.title)
                                    Spacer(Modifier.width(KrSpace.sm))
                                    Tag(subjectLabel(m.subject), tone)
                                }
                                Spacer(Modifier.height(KrSpace.xxs))
                                Text("知识核：${m.core}", color = KrColor.Mist.m300, style = KrType.small)
                                Text("生命 ${m.hp} · 难度 ×${m.difficulty.format2()}",
                                    color = KrColor.Mist.m500, style = KrType.caption)
                                Spacer(Modifier.height(KrSpace.xxs))
                                // Until a monster is seen, its description is replaced by a locked
                                // placeholder in a dimmer colour.
                                Text(if (m.seen) m.desc else "尚未遭遇，进入战场后解锁档案。",
                                    color = if (m.seen) KrColor.Mist.m400 else KrColor.Mist.m600,
                                    style = KrType.caption)
                                // The defeat line appears only for a positive count, so zero
                                // defeats adds no extra row or spacing.
                                if (m.defeated > 0) {
                                    Spacer(Modifier.height(KrSpace.xxs))
                                    Text("已击败 ${m.defeated} 次", color = KrColor.Signal.success,
                                        style = KrType.caption)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(KrSpace.xl))
            }
        }
    }
}

/**
 * Draws one hero as a clickable panel. It shows the base details always and the extended details
 * only when open is true.
 */
@Composable
private fun CodexHeroSummaryCard(hero: Hero, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tone = SchoolColor(hero.color)
    // The whole panel is the tap target, so a tap anywhere on the card calls onClick.
    KrPanel(modifier.clickable(onClick = onClick)) {
        Column {
            CharAvatar(hero.avatar, 120.dp, Modifier.fillMaxWidth(), tone)
            Spacer(Modifier.height(KrSpace.md))
            Text(hero.name, color = KrColor.Paper.p100, style = KrType.title)
            Text(hero.life, color = KrColor.Mist.m500, style = KrType.caption)
            Spacer(Modifier.height(KrSpace.sm))
            Tag(hero.school, tone)
            if (open) {
                Spacer(Modifier.height(KrSpace.md))
                Text(hero.intro, color = KrColor.Mist.m300, style = KrType.small)
                Spacer(Modifier.height(KrSpace.sm))
                Text("擅长领域", color = KrColor.Rune.r300, style = KrType.caption)
                Text(hero.field, color = KrColor.Paper.p200, style = KrType.caption)
                Spacer(Modifier.height(KrSpace.sm))
                Text("代表作 / 理论", color = KrColor.Rune.r300, style = KrType.caption)
                Text(hero.works, color = KrColor.Paper.p200, style = KrType.caption)
                Spacer(Modifier.height(KrSpace.sm))
                Text(hero.affinityNote, color = KrColor.Signal.warn, style = KrType.caption)
            }
        }
    }
}

/*
 * Renders one hero as a panel whose content depends on the open flag passed in by the caller. The
 * card keeps no expanded state of its own, so the parent must flip open in onClick for the card to
 * change. The collapsed and expanded views share the header, the motto and the unlock tag; only
 * the bottom section differs.
 */


/** 图鉴中的英雄卡片：点击切换展开，展开后显示生卒年、评级、简介与技能列表。 */
@Composable
private fun CodexHeroCard(hero: Hero, open: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The main subject's color tints both the avatar background, at 45% alpha, and the subtitle
    // line, so both follow one subject.
    val tint = subjectColor(hero.mainSubject)
    // clickable is added to the caller's modifier before KrPanel receives it, so the whole panel
    // is the tap target. An open card gets a translucent gold stroke instead of the hairline.
    KrPanel(
        modifier.clickable(onClick = onClick),
        borderColor = if (open) KrColor.Gold.g600.copy(alpha = 0.55f) else KrColor.Semantic.strokeHairline,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharAvatar(hero.avatar, 52.dp, ring = tint.copy(alpha = 0.45f))
            Spacer(Modifier.width(KrSpace.sm))
            Column(Modifier.weight(1f)) {
                Text(hero.name, color = KrColor.Paper.p100, style = KrType.body.copy(fontWeight = FontWeight.SemiBold))
                Text("主修 ${subjectLabel(hero.mainSubject)} · ${hero.role}", color = tint, style = KrType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(KrSpace.xs))
        Text("「${hero.motto}」", color = KrColor.Mist.m500, style = KrType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(KrSpace.xs))
        // Branch order matters. A locked hero shows its unlock level even when extended is also
        // set. Only unlocked heroes can reach the season tag, which uses a fixed label when unlock
        // is null.
        when {
            !hero.unlocked -> Tag("Lv.${hero.unlockLevel} 解锁", KrColor.Signal.warn)
            hero.extended -> Tag("赛季解锁 · ${hero.unlock ?: "赛季奖励"}", KrColor.Mist.m400)
            else -> Tag("已收录", KrColor.Signal.success)
        }
        if (open) {
            Spacer(Modifier.height(KrSpace.sm))
            Box(Modifier.fillMaxWidth().height(1.dp).background(KrColor.Semantic.strokeHairline))
            Spacer(Modifier.height(KrSpace.sm))
            Text("生卒年 · ${hero.life}", color = KrColor.Mist.m300, style = KrType.caption)
            Text("主修 · ${subjectLabel(hero.mainSubject)}　副修 · ${subjectLabel(hero.subSubject)}", color = KrColor.Mist.m300, style = KrType.caption)
            // An empty rating map hides this line entirely rather than showing a bare label.
            if (hero.rating.isNotEmpty()) {
                // Each entry becomes the subject label followed by its value, and entries are
                // joined with slashes; for example, two entries render as "label 3 / label 4".
                Text("评级 · ${hero.rating.entries.joinToString(" / ") { (t, r) -> "${subjectLabel(t)} $r" }}", color = KrColor.Mist.m300, style = KrType.caption)
            }
            Spacer(Modifier.height(KrSpace.xs))
            // An empty intro falls back to the motto, so this slot is never blank unless both are
            // empty.
            Text(hero.intro.ifEmpty { hero.motto }, color = KrColor.Mist.m500, style = KrType.caption, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(KrSpace.sm))
            hero.skills.forEach { s ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(s.name, color = KrColor.Mist.m200, modifier = Modifier.weight(1f), style = KrType.caption)
                    Text("×${format1(s.ratio)}", color = KrColor.Gold.g300, style = KrType.caption)
                    Spacer(Modifier.width(KrSpace.xs))
                    // Any energy of zero or below is shown as no cost instead of a number.
                    Text(if (s.energy > 0) "能量 ${s.energy}" else "无消耗", color = KrColor.Mist.m500, style = KrType.caption)
                }
                Text(s.desc, color = KrColor.Mist.m600, style = KrType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            Spacer(Modifier.height(KrSpace.xs))
            // When collapsed, only this hint appears where the details would be.
            Text("展开 ∨", color = KrColor.Mist.m600, style = KrType.caption)
        }
    }
}

/*
 * Shows the wrong-answer list as a scrollable screen. Entries are loaded through KrApi.wrongbook()
 * whenever refreshKey or an internal retry counter changes, and the screen then shows an error
 * box, an empty-state message, or one panel per entry. Tapping a panel expands it to show the
 * options and the explanation, and tapping an option on an unmastered entry hands the screen's
 * state holders to doReview. Only one panel is open at a time. Review feedback is stored with the
 * item id, so it appears only under the entry it belongs to.
 */


@Composable
fun WrongbookScreen(refreshKey: Int, onRetryBattle: (BattleRequest) -> Unit) {
    // Holds the last successfully loaded list; a failed reload leaves it unchanged, and the error
    // branch hides it.
    val items = remember { mutableStateOf<List<WrongItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button so the load effect runs again even when refreshKey has not
    // changed.
    val retryKey = remember { mutableIntStateOf(0) }
    // Id of the single expanded entry, or null when every panel is collapsed.
    val expanded = remember { mutableStateOf<String?>(null) }
    // Pairs an item id with its review result, so one result is shown under at most one entry.
    val reviewFeedback = remember { mutableStateOf<Pair<String, ReviewResult>?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever either key changes, which cancels any load still in progress.
    // The error is cleared first, so during a retry the list or the empty state is shown until the
    // call returns.
    LaunchedEffect(refreshKey, retryKey.intValue) {
        error.value = null
        try {
            items.value = KrApi.wrongbook()
        } catch (e: Exception) {
            ensureActive()
            error.value = e.message ?: "加载失败"
        }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(title = "错题本", subtitle = "连续答对 2 次自动掌握，答错则重新累积")
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            when {
                // The error takes precedence over any loaded items, and the retry callback bumps
                // retryKey to relaunch the load.
                error.value != null -> ErrorBox(error.value!!) { retryKey.intValue += 1 }
                items.value.isEmpty() -> Box(modifier = Modifier.fillMaxWidth().padding(top = KrSpace.xxxl), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("尚无错题", color = KrColor.Mist.m300, style = KrType.title)
                        Spacer(Modifier.height(KrSpace.sm))
                        Text("先去战场历练一番吧", color = KrColor.Mist.m500, style = KrType.caption)
                    }
                }
                else -> {
                    // Counts entries not yet mastered. For example, 5 entries with 2 mastered give
                    // "待复习 3 题 · 已掌握 2 题".
                    val pending = items.value.count { !it.mastered }
                    Text(
                        "待复习 $pending 题 · 已掌握 ${items.value.size - pending} 题",
                        modifier = Modifier.padding(vertical = KrSpace.sm),
                        color = KrColor.Mist.m500,
                        style = KrType.caption,
                    )
                    // The battle button appears only when at least one entry is still pending, and
                    // it passes a fixed BattleRequest to the caller.
                    if (pending > 0) {
                        GoldButton("用错题开战") { onRetryBattle(BattleRequest("decimal", "newton", "wrongbook")) }
                        Spacer(Modifier.height(KrSpace.md))
                    }
                    items.value.forEach { w ->
                        val subjectColor = subjectColor(w.subject)
                        val open = expanded.value == w.id
                        // Feedback is non-null only when the stored pair belongs to this entry.
                        val feedback = reviewFeedback.value?.takeIf { it.first == w.id }?.second
                        KrPanel(
                            modifier = Modifier.fillMaxWidth()
                                .padding(bottom = KrSpace.md)
                                .clickable {
                                    // Tapping an open panel collapses it; tapping a closed one
                                    // opens it and collapses whichever entry was open before.
                                    expanded.value = if (open) null else w.id
                                    // Opening a panel clears any earlier result, so feedback from
                                    // a previous review is never shown on a fresh expand.
                                    if (!open) reviewFeedback.value = null
                                },
                            borderColor = if (w.mastered) KrColor.Signal.success.copy(alpha = 0.35f) else KrColor.Semantic.strokeHairline
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Tag(subjectLabel(w.subject), subjectColor)
                                Spacer(Modifier.width(KrSpace.sm))
                                Text("错 ${w.wrongCount} 次", color = KrColor.Signal.danger, style = KrType.caption)
                                Spacer(Modifier.weight(1f))
                                if (w.mastered) {
                                    Tag("已掌握", KrColor.Signal.success)
                                } else {
                                    Text("掌握 ${w.mastery}%", color = KrColor.Gold.g400, style = KrType.caption)
                                }
                            }
                            Spacer(Modifier.height(KrSpace.sm))
                            Text(w.stem, color = KrColor.Mist.m200, style = KrType.body)
                            if (!w.mastered) {
                                Spacer(Modifier.height(KrSpace.xxs))
                                // Mastery is treated as a percentage and scaled to a fraction, so
                                // a mastery of 40 fills 0.4 of the bar.
                                RowProgress(w.mastery / 100f, KrColor.Gold.g600)
                            }
                            if (open) {
                                Spacer(Modifier.height(KrSpace.sm))
                                w.options.forEachIndexed { i, opt ->
                                    val isCorrectReveal = i == w.answer
                                    val isWrongPick = feedback?.correctIndex == i
                                    // Until feedback exists, the answer option keeps the neutral
                                    // color, so the answer is not revealed before a review.
                                    val color = when {
                                        feedback != null && isCorrectReveal -> KrColor.Signal.success
                                        isWrongPick -> KrColor.Gold.g400
                                        else -> KrColor.Mist.m500
                                    }
                                    // Options respond to taps only for unmastered entries with no
                                    // result yet, which allows one review per expand.
                                    val canReview = !w.mastered && feedback == null
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 3.dp)
                                            .clip(RoundedCornerShape(KrRadius.sm))
                                            .clickable(enabled = canReview) {
                                                // Passes the coroutine scope and the shared state
                                                // holders, together with this entry and the tapped
                                                // index, to doReview.
                                                doReview(scope, submitting, reviewFeedback, items, error, w, i)
                                            }
                                            .padding(horizontal = 6.dp, vertical = 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Adds the index to 'A' to label each option, so index 2
                                        // shows as "C".
                                        Text("${'A' + i}", modifier = Modifier.width(22.dp), color = color, style = KrType.small.copy(fontWeight = FontWeight.Bold))
                                        Text(opt, color = if (feedback != null && isCorrectReveal) KrColor.Signal.success else KrColor.Mist.m400, style = KrType.small)
                                    }
                                }
                                Spacer(Modifier.height(KrSpace.xs))
                                Text("解析：${w.explain}", color = KrColor.Mist.m500, style = KrType.caption)
                                if (feedback != null) {
                                    Spacer(Modifier.height(KrSpace.sm))
                                    // For a correct answer, the message shows the streak out of
                                    // the two needed for mastery. For a wrong one, it shows the
                                    // mastery value that was returned.
                                    val msg = if (feedback.correct) {
                                        "答对 · 连续 ${feedback.streak}/2 · 掌握 ${feedback.mastery}%"
                                    } else {
                                        "答错 · 掌握度回落至 ${feedback.mastery}%"
                                    }
                                    Text(msg, color = if (feedback.correct) KrColor.Signal.success else KrColor.Signal.danger, style = KrType.caption.copy(fontWeight = FontWeight.SemiBold))
                                    // Shown in addition to the result line when the review result
                                    // marks the entry as mastered.
                                    if (feedback.mastered) {
                                        Text("已掌握，移出复习队列", color = KrColor.Signal.success, style = KrType.caption)
                                    }
                                } else if (!w.mastered) {
                                    Spacer(Modifier.height(KrSpace.xs))
                                    Text("点选答案进行复习（答对 2 次即掌握）", color = KrColor.Mist.m600, style = KrType.caption)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(KrSpace.xl))
                }
            }
        }
    }
}

fun format1(v: Double): String = String.format("%.1f", v)

/*
 * Reads and writes the wrong-answer book's Compose state through small helpers and sends a quick
 * re-answer: a busy flag gates the request, the result is stored with the item id and merged into
 * the list, and failures go to the error state.
 */


private fun wrongbookItems(state: MutableState<List<WrongItem>>): List<WrongItem> = state.value

private fun wrongbookError(state: MutableState<String?>): String? = state.value

private fun wrongbookIndex(state: MutableIntState): Int = state.intValue

private fun wrongbookText(state: MutableState<String>): String = state.value

private fun wrongbookReview(state: MutableState<Pair<String, ReviewResult>?>) = state.value

private fun wrongbookBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setWrongbookBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setWrongbookError(state: MutableState<String?>, value: String?) { state.value = value }

// ==================================================================
// 错题本 WrongbookScreen — 列表 + 内嵌快速再答
// ==================================================================
private fun doReview(scope: CoroutineScope, busy: MutableState<Boolean>, review: MutableState<Pair<String, ReviewResult>?>, items: MutableState<List<WrongItem>>, error: MutableState<String?>, item: WrongItem, choice: Int) {
    // The flag is set before the coroutine launches, so a repeat tap is dropped while a request is
    // in flight.
    if (wrongbookBusy(busy)) return
    setWrongbookBusy(busy, true)
    scope.launch {
        try {
            val result = KrApi.reviewWrong(item.id, choice)
            setWrongReview(review, item.id to result)
            // Only the item with a matching id takes the server's counts, and a new list is built
            // rather than edited in place.
            val updated = wrongbookItems(items).map {
                if (it.id == item.id)
                    it.copy(wrongCount = result.wrongCount, streak = result.streak, mastery = result.mastery, mastered = result.mastered)
                else it
            }
            setWrongItems(items, updated)
        } catch (e: Exception) { setWrongbookError(error, e.message) }
        // This runs after success or a caught exception, so another answer can be sent.
        setWrongbookBusy(busy, false)
    }
}

/*
 * Runs a single battle screen against a monster. A keyed effect starts the battle through KrApi.
 * The screen then cycles PICK → QUESTION → FEEDBACK: tapping a skill fetches a question, an option
 * tap or the timer's timeout submits an answer, and next() either returns to PICK or settles the
 * battle. Every server reply replaces the local HP, energy, combo and skill values, so the client
 * keeps no game rules of its own beyond enabling skills. Three LaunchedEffects work from the
 * shared state: the battle start, the question countdown and the optional auto-advance. The busy
 * flag keeps a second request from starting while one is running.
 */


/**
 * LOADING is set only while the battle start runs. PICK lists skills. QUESTION covers both waiting
 * for the question and answering it. FEEDBACK follows a successful answer.
 */
enum class BattlePhase { LOADING, PICK, QUESTION, FEEDBACK }

/**
 * 战斗屏：双方 HP / 能量 / 连击、双方头像与飘字、技能选择、题面倒计时与答题反馈。
 */
@Composable
fun BattleScreen(
    monsterId: String,
    heroId: String,
    source: String?,
    onQuit: () -> Unit,
    onSettled: (SettleResult) -> Unit,
) {
    // One error slot serves every request. While data is null it drives the retry box; in PICK it
    // replaces the hint text above the skills.
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<BattleData?>(null) }
    var pick by remember { mutableStateOf<SkillPick?>(null) }
    var feedback by remember { mutableStateOf<AnswerResult?>(null) }
    var phase by remember { mutableStateOf(BattlePhase.LOADING) }
    var skills by remember { mutableStateOf<List<Skill>>(emptyList()) }
    // energy, combo, playerHp and enemyHp are copies of the latest server reply, from startBattle
    // or answer; only the UI reads them locally.
    var energy by remember { mutableIntStateOf(0) }
    var combo by remember { mutableIntStateOf(0) }
    var playerHp by remember { mutableIntStateOf(0) }
    var enemyHp by remember { mutableIntStateOf(0) }
    // Display round number, which starts at the server round plus one and rises by one on each
    // non-final next().
    var roundNo by remember { mutableIntStateOf(1) }
    // Option index chosen for the current question; -1 means none, and a timeout also stores -1.
    var selected by remember { mutableIntStateOf(-1) }
    // Set around startBattle-independent requests (answer, settle, pickSkill) so that taps and the
    // auto-advance are ignored until the request finishes.
    var busy by remember { mutableStateOf(false) }
    // Seconds left on the current question; the timer effect overwrites the initial 15 from the
    // question's limit.
    var remaining by remember { mutableFloatStateOf(15f) }
    // Auto-advance delay in seconds, read from and written back to KrApi settings; 0 means manual.
    var autoSec by remember { mutableIntStateOf(KrApi.autoNextSeconds) }
    var autoLeft by remember { mutableIntStateOf(0) }
    var showExplain by remember { mutableStateOf(false) }
    // Incrementing this restarts the battle-start effect, which is how the error box retries.
    var retryKey by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // 提交作答：choice 为 -1 表示超时
    fun submitAnswer(choice: Int, elapsedMs: Long) {
        // The checks run inside the launched coroutine, so a tap and a timeout arriving for the
        // same question end with one request: the later one sees busy or feedback set and returns.
        scope.launch {
            val d = data ?: return@launch
            val p = pick ?: return@launch
            if (busy || feedback != null) return@launch
            busy = true
            // Stored before the request so the tapped option shows as selected-and-pending (state
            // 1) while the answer call runs.
            selected = choice
            try {
                val r = KrApi.answer(d.id, p.seq, choice, elapsedMs)
                feedback = r
                playerHp = r.playerHp; enemyHp = r.enemyHp; energy = r.energy; combo = r.combo
                skills = r.skills
                // Setting feedback restarts the timer effect, which then exits at once, and starts
                // the auto-advance countdown.
                phase = BattlePhase.FEEDBACK
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // 下一招；已终局则结算
    fun next() {
        scope.launch {
            // Does nothing until an answer has been judged, so next() cannot skip a question.
            val f = feedback ?: return@launch
            val d = data ?: return@launch
            if (busy) return@launch
            // On a finished battle the result goes to onSettled and no local state is reset; the
            // caller is expected to leave this screen.
            if (f.finished) {
                busy = true
                try {
                    onSettled(KrApi.settle(d.id))
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    busy = false
                }
            } else {
                // Clears the per-question state before returning to PICK so that option
                // highlights, the explanation toggle and the timer start fresh for the next skill.
                pick = null; feedback = null; selected = -1; showExplain = false
                roundNo++
                phase = BattlePhase.PICK
            }
        }
    }

    // 开战
    LaunchedEffect(retryKey) {
        // Clears data as well, so a retry drops back to the loading/error screen instead of
        // showing the old battle.
        error = null; data = null; pick = null; feedback = null; phase = BattlePhase.LOADING
        try {
            val b = KrApi.startBattle(monsterId, heroId, source); data = b
            skills = b.skills; energy = b.energy; combo = b.combo
            // roundNo is one past the server round, e.g. b.round = 0 shows "第 1 / maxRounds 招".
            playerHp = b.playerHp; enemyHp = b.enemyHp; roundNo = b.round + 1
            phase = BattlePhase.PICK
        } catch (e: Exception) { error = e.message }
    }

    // 题面倒计时（limitSeconds 秒；归零自动判超时）
    LaunchedEffect(pick?.seq, feedback, phase) {
        // The effect is keyed on the question seq, feedback and phase. The skill tap sets phase to
        // QUESTION while pick is still null, so the first run returns here; the countdown really
        // starts when pickSkill fills pick and its seq changes the key.
        val p = pick ?: return@LaunchedEffect
        if (phase != BattlePhase.QUESTION || feedback != null) return@LaunchedEffect
        remaining = p.question.limitSeconds.toFloat()
        // Time is measured against a wall-clock start rather than by summing delays, so late ticks
        // do not stretch the limit.
        val start = System.currentTimeMillis()
        while (true) {
            val spent = System.currentTimeMillis() - start
            // Example: limit 15 s, spent 3,500 ms gives 15 − 3.5 = 11.5, shown as "11s"; the value
            // is clamped at 0.
            remaining = maxOf(p.question.limitSeconds - spent / 1000f, 0f)
            // Timeout is submitted as choice -1 with the real elapsed time, and the loop breaks so
            // it fires only once.
            if (remaining <= 0f) { submitAnswer(-1, spent); break }
            delay(80)
        }
    }

    // 自动进下一题（可调秒数）
    LaunchedEffect(feedback, autoSec) {
        // With no feedback, or in manual mode, the countdown text is hidden by zeroing autoLeft.
        if (feedback == null || autoSec <= 0) { autoLeft = 0; return@LaunchedEffect }
        autoLeft = autoSec
        // Changing autoSec or clearing feedback cancels this loop, so picking a new delay restarts
        // the count from the new value.
        while (autoLeft > 0) { delay(1000); autoLeft-- }
        // Skipped while a request is running; next() checks busy again itself.
        if (!busy) next()
    }

    // Until startBattle succeeds, only the top bar and a loading or error box are shown, and the
    // function returns early.
    val b = data ?: run {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            TopBar("战斗", onBack = onQuit)
            // Retrying bumps retryKey, which reruns the battle-start effect.
            if (error != null) ErrorBox(error!!) { retryKey++ } else LoadingBox("雾兽正在显形…")
        }
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar(
            "第 $roundNo / ${b.maxRounds} 招",
            "对手 · ${b.monster.name} · 难度 ×${b.monster.difficulty.format2()}",
            onBack = onQuit,
            actions = { Tag(subjectLabel(b.subject), subjectColor(b.subject)) },
        )

        // HP 条
        Row(Modifier.fillMaxWidth().padding(horizontal = KrSpace.base)) {
            // The hero bar always uses the physics subject colour; the monster bar uses the battle
            // subject's colour.
            HpBar(playerHp, b.maxPlayerHp, KrColor.Subject.physics, "先贤 · ${b.hero.name}", Modifier.weight(1f))
            Spacer(Modifier.width(KrSpace.base))
            HpBar(enemyHp, b.maxEnemyHp, subjectColor(b.subject), "雾兽 · ${b.monster.name}", Modifier.weight(1f))
        }
        Spacer(Modifier.height(KrSpace.sm))

        // 能量 + 连击
        Row(Modifier.fillMaxWidth().padding(horizontal = KrSpace.base), verticalAlignment = Alignment.CenterVertically) {
            Text("能量", style = KrType.caption, color = KrColor.Mist.m500)
            Spacer(Modifier.width(KrSpace.xs))
            EnergyPips(energy, b.maxEnergy)
            Spacer(Modifier.weight(1f))
            // The combo tag appears only from a combo of 2 upward.
            if (combo > 1) Tag("连击 ×$combo", KrColor.Gold.g400)
        }

        // 双方头像：答错时先贤抖动，答对时雾兽抖动，并飘出伤害数字
        Box(Modifier.fillMaxWidth().height(150.dp)) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = KrSpace.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // shakeOn gets the feedback only when the answer was wrong, and null otherwise.
                // Its result, rounded, becomes the hero column's horizontal pixel offset.
                val heroShake = shakeOn(if (feedback != null && !feedback!!.correct) feedback else null)
                Column(
                    Modifier.weight(1f).offset { IntOffset(heroShake.roundToInt(), 0) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CharAvatar(b.hero.avatar, 78.dp, ring = KrColor.Gold.g600)
                    Spacer(Modifier.height(KrSpace.xs))
                    Text(b.hero.name, style = KrType.caption, color = KrColor.Mist.m200)
                    if (feedback != null && !feedback!!.correct) {
                        // The hero shows damage taken on a wrong answer or a timeout. The monster
                        // side below shows damage dealt on a correct answer.
                        DamageFloat("-${feedback!!.damageTaken}", KrColor.Signal.danger, feedback)
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val f = feedback
                    // Before an answer the middle label reads "VS"; after it, it shows the
                    // server's qLabel and the qDeal multiplier formatted with format2.
                    Text(
                        if (f != null) "${f.qLabel} ×${f.qDeal.format2()}" else "VS",
                        style = KrType.caption.copy(fontWeight = FontWeight.Bold),
                        color = if (f != null) KrColor.Gold.g400 else KrColor.Mist.m600,
                    )
                }
                // Mirror of the hero shake, fed the feedback only for a correct answer.
                val enemyShake = shakeOn(if (feedback != null && feedback!!.correct) feedback else null)
                Column(
                    Modifier.weight(1f).offset { IntOffset(enemyShake.roundToInt(), 0) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CharAvatar(b.monster.avatar, 78.dp, ring = subjectColor(b.subject).copy(alpha = 0.5f))
                    Spacer(Modifier.height(KrSpace.xs))
                    Text(b.monster.name, style = KrType.caption, color = KrColor.Mist.m200)
                    if (feedback != null && feedback!!.correct) {
                        DamageFloat("-${feedback!!.damage}", KrColor.Gold.g400, feedback)
                    }
                }
            }
        }

        when (phase) {
            BattlePhase.LOADING -> Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text("雾兽正在显形…", style = KrType.small, color = KrColor.Mist.m500)
            }
            BattlePhase.PICK -> {
                // A failed pickSkill returns here with its message shown in warning colour in
                // place of the hint.
                Text(
                    error ?: "选择招式出招",
                    style = KrType.caption,
                    color = if (error != null) KrColor.Signal.warn else KrColor.Mist.m500,
                    modifier = Modifier.padding(horizontal = KrSpace.base),
                )
                Spacer(Modifier.height(KrSpace.xs))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
                    skills.forEach { s ->
                        val disabled = !s.usable || s.cooldownLeft > 0 || energy < s.energy
                        SkillCard(s, energy, disabled, busy) {
                            scope.launch {
                                val d = data ?: return@launch
                                // Energy is checked again at tap time because the card's disabled
                                // flag may be from an earlier composition.
                                if (busy || energy < s.energy) return@launch
                                busy = true
                                // Phase moves to QUESTION before the request, with pick cleared,
                                // so the panel shows the "drawing question" placeholder while
                                // pickSkill runs.
                                phase = BattlePhase.QUESTION
                                pick = null; feedback = null; selected = -1; showExplain = false; error = null
                                try {
                                    pick = KrApi.pickSkill(d.id, s.id)
                                } catch (e: Exception) {
                                    error = e.message
                                    // On failure the phase returns to PICK so the skill list and
                                    // the error message are visible again.
                                    phase = BattlePhase.PICK
                                } finally {
                                    busy = false
                                }
                            }
                        }
                        Spacer(Modifier.height(KrSpace.sm))
                    }
                    Spacer(Modifier.height(KrSpace.lg))
                }
            }
            BattlePhase.QUESTION, BattlePhase.FEEDBACK -> {
                val q = pick?.question
                // A null question here means pickSkill has not returned yet.
                if (q == null) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text("正在抽取题目…", style = KrType.small, color = KrColor.Mist.m500)
                    }
                } else {
                    KrPanel(
                        modifier = Modifier.weight(1f).padding(horizontal = KrSpace.md, vertical = KrSpace.sm),
                        background = KrColor.Semantic.surfacePaper, borderColor = KrColor.Semantic.strokePaper,
                    ) {
                    // 秒表题面：大倒计时（≤4s 红+呼吸）+ 薄进度 + 朗读 + 题型
                    val breath = breathingScale(remaining <= 4f && feedback == null)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // After an answer the label shows the full limit instead of the frozen
                        // remaining time.
                        Text(
                            text = "${if (feedback == null) remaining.toInt() else pick?.question?.limitSeconds}s",
                            style = KrType.body.copy(fontWeight = FontWeight.Bold),
                            color = if (remaining <= 4f && feedback == null) KrColor.Signal.danger
                            else KrColor.Ink.i850,
                            modifier = Modifier.scale(breath),
                        )
                        Spacer(Modifier.width(KrSpace.sm))
                        // The fraction of time left, e.g. 7.5 / 15 = 0.5; maxOf(…, 1) avoids
                        // dividing by a zero limit.
                        RowProgress(
                            progress = (remaining / maxOf(pick!!.question.limitSeconds, 1)),
                            color = if (remaining <= 4f) KrColor.Signal.danger else KrColor.Gold.g600,
                            modifier = Modifier.weight(1f),
                            height = 4.dp,
                        )
                        Spacer(Modifier.width(KrSpace.sm))
                        // 朗读题干与选项；朗读关闭时不可点
                        val speakAvail = KrApi.speechOn
                        Text(
                            "朗读",
                            style = KrType.caption,
                            color = if (speakAvail) KrColor.Ink.i700 else KrColor.Ink.i600,
                            modifier = Modifier
                                .clickable(enabled = speakAvail) {
                                    // Options are read as letter plus text, e.g. index 1 gives 'A'
                                    // + 1 = 'B', and they are joined with "；" after the stem.
                                    val optsZh = q.options.mapIndexed { i, o ->
                                        "${'A' + i}、$o"
                                    }.joinToString("；")
                                    KrTts.speak("${q.stem}。选项：$optsZh")
                                }
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                        )
                        Spacer(Modifier.width(KrSpace.xs))
                        Text(qtypeLabel(q.qtype), style = KrType.caption, color = KrColor.Ink.i700)
                    }
                    Spacer(Modifier.height(KrSpace.xs))
                    // Subtitle line: skill name and subject, the question type (or a note that it
                    // was downgraded to single choice), and the knowledge tag when it is
                    // non-empty.
                    Text(
                        "${pick!!.skill.name} · ${subjectLabel(pick!!.skill.subject)} · " +
                            (if (!q.degraded) "题型 ${qtypeLabel(q.qtype)}" else "题型降级为单选") +
                            q.knowledge.let { if (it.isNotEmpty()) " · $it" else "" },
                        style = KrType.caption, color = KrColor.Ink.i600, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(KrSpace.sm))
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        Text(q.stem, style = KrType.bodyLg.copy(fontWeight = FontWeight.SemiBold), color = KrColor.Ink.i850)
                        Spacer(Modifier.height(KrSpace.sm))
                        // 选项状态：1 已选待判，2 正确答案，3 选错
                        q.options.forEachIndexed { i, o ->
                            val vstate = when {
                                // Order matters. State 1 applies only before judging. After
                                // judging, the correct index wins over the user's pick, so a right
                                // answer shows as 2. A timeout leaves selected at -1, so only the
                                // correct option is highlighted.
                                feedback == null && selected == i -> 1
                                feedback != null && feedback!!.correctIndex == i -> 2
                                feedback != null && i == selected && !feedback!!.correct -> 3
                                else -> 0
                            }
                            OptionRow(('A' + i).toString(), o, vstate) {
                                if (feedback == null) {
                                    // Elapsed time comes from the countdown, e.g. limit 15 and
                                    // remaining 11.2 give 3,800 ms. Taps after judging are
                                    // ignored.
                                    submitAnswer(i, ((pick!!.question.limitSeconds - remaining) * 1000).toLong())
                                }
                            }
                            Spacer(Modifier.height(KrSpace.xs))
                        }

                        feedback?.let { f ->
                            Spacer(Modifier.height(KrSpace.xs))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Verdict priority: correct first, then timeout, otherwise a wrong
                                // answer (被反制).
                                Text(
                                    when { f.correct -> "破招！"; f.timeout -> "超时"; else -> "被反制" },
                                    style = KrType.body.copy(fontWeight = FontWeight.Bold),
                                    color = if (f.correct) KrColor.Signal.success else KrColor.Signal.danger,
                                )
                                Spacer(Modifier.width(KrSpace.sm))
                                // A wrong answer names the correct letter from correctIndex, e.g.
                                // 2 → "C".
                                Text(
                                    if (f.correct) "伤害 ${f.damage} · 知界力 +${f.siGain} · 连击 ${f.combo}"
                                    else "正确答案 ${('A' + f.correctIndex)} · 损失 ${f.damageTaken} 点生命",
                                    style = KrType.caption, color = KrColor.Ink.i700,
                                )
                            }
                            // The mistake-book note appears only when the server returns a mastery
                            // value and the question is not yet mastered.
                            if (f.mastery != null && !f.mastered) {
                                Text("已收录错题 · 掌握度 ${f.mastery}%", style = KrType.caption, color = KrColor.Signal.warn)
                            }
                            Spacer(Modifier.height(KrSpace.xxs))
                            // The explanation opens automatically when the auto-explain setting is
                            // on; otherwise it opens on tap. next() resets the tap for each
                            // question.
                            if (KrApi.autoExplain || showExplain) {
                                Text("解析：" + f.explain, style = KrType.small, color = KrColor.Ink.i700)
                            } else {
                                Text(
                                    "查看解析 ∨",
                                    style = KrType.small.copy(fontWeight = FontWeight.SemiBold),
                                    color = KrColor.Gold.g700,
                                    modifier = Modifier.clickable { showExplain = true }.padding(vertical = 4.dp),
                                )
                            }
                            Spacer(Modifier.height(KrSpace.sm))
                            // The button label says settle when the server marks the battle
                            // finished; otherwise it says next move.
                            val nextLabel = when {
                                f.finished -> "结算战果"
                                else -> "下一招"
                            }
                            // Disabled while busy so a settle or answer cannot be triggered twice.
                            GoldButton(nextLabel, enabled = !busy, height = 46.dp) {
                                next()
                            }
                            Spacer(Modifier.height(KrSpace.xs))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("自动", style = KrType.caption, color = KrColor.Ink.i600)
                                // Auto-advance choices of 0 (manual), 5, 10 and 15 seconds. A
                                // choice is saved through KrApi and restarts the auto-advance
                                // effect through its autoSec key.
                                listOf(0 to "手动", 5 to "5秒", 10 to "10秒", 15 to "15秒").forEach { (v, l) ->
                                    val active = autoSec == v
                                    Text(
                                        l, style = KrType.caption.copy(fontWeight = if (active) FontWeight.Bold else FontWeight.Normal),
                                        color = if (active) KrColor.Gold.g700 else KrColor.Ink.i600,
                                        modifier = Modifier.clickable {
                                            autoSec = v; KrApi.autoNextSeconds = v
                                        }.padding(horizontal = 7.dp, vertical = 4.dp),
                                    )
                                }
                                Spacer(Modifier.weight(1f))
                                // Shown only while an auto countdown is running; the wording
                                // follows whether the next step settles or continues.
                                if (autoSec > 0 && autoLeft > 0) {
                                    Text("${autoLeft}s 后自动${if (f.finished) "结算" else "下一招"}", style = KrType.caption, color = KrColor.Gold.g700)
                                }
                            }
                        }
                    }
                    }
                    // Trailing gap below the question panel, inside the QUESTION/FEEDBACK branch.
                    Spacer(Modifier.height(KrSpace.sm))
                }
            }
        }
    }
}

/*
 * Runs one battle's turn cycle against KrApi through the phases PICK, QUESTION and FEEDBACK.
 * chooseSkill asks the server for a SkillPick and moves to QUESTION. submitAnswer sends the chosen
 * answer and copies the server's HP, energy, combo and cooldowns into Compose state, then moves to
 * FEEDBACK. next either settles a finished battle or resets the per-turn state and returns to
 * PICK. All three share busyState so only one request is in flight, and each returns silently when
 * dataState is null.
 */


// ── Battle ──────────────────────────────────────────────────────────────────

private fun chooseSkill(scope: CoroutineScope,
                        dataState: MutableState<BattleData?>,
                        busyState: MutableState<Boolean>,
                        energyState: MutableIntState,
                        phaseState: MutableState<BattlePhase>,
                        pickState: MutableState<SkillPick?>,
                        feedbackState: MutableState<AnswerResult?>,
                        selectedState: MutableIntState,
                        showExplainState: MutableState<Boolean>,
                        errorState: MutableState<String?>,
                        skill: Skill) {
    val data = dataState.value ?: return
    // A skill is rejected while busy, when unusable, on cooldown, short of energy, or outside
    // PICK; for example, energy 3 against a skill costing 5 does nothing.
    if (busyState.value || !skill.usable || skill.cooldownLeft > 0 || energyState.intValue < skill.energy
        || phaseState.value != BattlePhase.PICK) return
    // Busy is set before launching, so a second tap before the coroutine runs is rejected.
    busyState.value = true
    scope.launch {
        try {
            val pick = KrApi.pickSkill(data.id, skill.id)
            pickState.value = pick
            // Clears the previous turn's feedback, selection (-1 means none) and explanation so
            // the question starts fresh.
            feedbackState.value = null; selectedState.intValue = -1; showExplainState.value = false
            phaseState.value = BattlePhase.QUESTION
        } catch (e: Exception) { errorState.value = e.message }
        // Busy is cleared after success or failure; on failure the phase stays PICK.
        busyState.value = false
    }
}

private fun submitAnswer(scope: CoroutineScope,
                         dataState: MutableState<BattleData?>,
                         pickState: MutableState<SkillPick?>,
                         busyState: MutableState<Boolean>,
                         feedbackState: MutableState<AnswerResult?>,
                         selectedState: MutableIntState,
                         playerHpState: MutableIntState,
                         enemyHpState: MutableIntState,
                         energyState: MutableIntState,
                         comboState: MutableIntState,
                         skillsState: MutableState<List<Skill>>,
                         phaseState: MutableState<BattlePhase>,
                         errorState: MutableState<String?>,
                         choice: Int, elapsed: Long) {
    val data = dataState.value ?: return
    val pick = pickState.value ?: return
    // Non-null feedback means this question was already answered, which blocks a double
    // submission.
    if (busyState.value || feedbackState.value != null) return
    busyState.value = true
    scope.launch {
        try {
            val result = KrApi.answer(data.id, pick.seq, choice, elapsed)
            selectedState.intValue = choice
            feedbackState.value = result
            playerHpState.intValue = result.playerHp
            enemyHpState.intValue = result.enemyHp
            energyState.intValue = result.energy
            comboState.intValue = result.combo
            // Usability is recomputed from the server's cooldowns, and a skill missing from the
            // map counts as cooldown 0; with cd 0, energy 4 and cost 3 it is usable, while cd 2 is
            // not.
            skillsState.value = skillsState.value.map { s ->
                val cd = result.cooldowns[s.id] ?: 0
                s.copy(cooldownLeft = cd, usable = cd == 0 && result.energy >= s.energy)
            }
            phaseState.value = BattlePhase.FEEDBACK
        } catch (e: Exception) { errorState.value = e.message; phaseState.value = BattlePhase.PICK }
        busyState.value = false
    }
}

private fun next(scope: CoroutineScope,
                 feedbackState: MutableState<AnswerResult?>,
                 dataState: MutableState<BattleData?>,
                 busyState: MutableState<Boolean>,
                 onSettled: (SettleResult) -> Unit,
                 errorState: MutableState<String?>,
                 pickState: MutableState<SkillPick?>,
                 selectedState: MutableIntState,
                 showExplainState: MutableState<Boolean>,
                 roundState: MutableIntState,
                 phaseState: MutableState<BattlePhase>) {
    val f = feedbackState.value ?: return
    val data = dataState.value ?: return
    if (f.finished) {
        // Busy blocks repeated taps while settling.
        busyState.value = true
        scope.launch {
            // busy is only cleared when settling fails
            try { onSettled(KrApi.settle(data.id)) } catch (e: Exception) { errorState.value = e.message; busyState.value = false }
        }
    } else {
        // Nulling the pick also makes submitAnswer return early until a new skill is chosen.
        pickState.value = null; feedbackState.value = null; selectedState.intValue = -1; showExplainState.value = false
        // The round comes from the server feedback; round 3 becomes 4.
        roundState.intValue = f.round + 1
        phaseState.value = BattlePhase.PICK
    }
}

/*
 * Renders an energy meter as a composable row of fixed-size pips whose colour depends only on each
 * pip's index against the filled count.
 */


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

/*
 * Renders one battle skill as a tappable card: a header row with the type tag, name and
 * multiplier, a description cut to two lines, a status row with tags, energy cost, cooldown and an
 * action hint, and an optional effect line. Its colours and clickability come from the locked,
 * busy and energy inputs.
 */


// ——— Battle ———
/** 战斗技能卡：类型、名称、倍率、学科与题型标签、能量与冷却状态；锁定或不可用时不可点击 */
@Composable
private fun SkillCard(
    skill: Skill,
    energy: Int,
    locked: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val accent = subjectColor(skill.subject)
    // Clicks are disabled only while locked or busy. Cooldown or low energy do not block the
    // click; they only change the hint text. A locked card also gets a dark fill, a hairline
    // border and muted text.
    KrPanel(
        Modifier.fillMaxWidth().clickable(enabled = !locked && !busy) { onClick() },
        if (locked) KrColor.Ink.i900 else KrColor.Semantic.surfacePanel,
        if (locked) KrColor.Semantic.strokeHairline else accent.copy(alpha = 0.45f),
        KrSpace.md,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ultimate skills get a gold tag so they stand out. Every other type uses the subject
            // accent.
            Tag(skillTypeLabel(skill.type), if (skill.type == "ultimate") KrColor.Gold.g400 else accent)
            Spacer(Modifier.width(KrSpace.sm))
            Text(
                skill.name,
                color = if (locked) KrColor.Mist.m500 else KrColor.Paper.p100,
                style = KrType.body.copy(fontWeight = FontWeight.SemiBold),
            )
            // The weighted spacer takes the free width, which pushes the multiplier to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text("×" + format1(skill.ratio), color = KrColor.Gold.g300, style = KrType.caption)
        }
        Spacer(Modifier.height(3.dp))
        Text(
            skill.desc,
            color = KrColor.Mist.m500,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = KrType.caption,
        )
        Spacer(Modifier.height(5.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Tag(subjectLabel(skill.subject), accent)
            Spacer(Modifier.width(KrSpace.xs))
            Tag(qtypeLabel(skill.qtype), KrColor.Mist.m400)
            Spacer(Modifier.width(KrSpace.sm))
            // The energy parameter is the player's current pool, and skill.energy is the cost.
            // With a current energy of 2 and a cost of 3, the cost text turns to the warning
            // colour.
            Text(
                if (skill.energy > 0) "能量 ${skill.energy}" else "无消耗",
                color = if (energy < skill.energy) KrColor.Signal.warn else KrColor.Mist.m400,
                style = KrType.caption,
            )
            if (skill.cooldownLeft > 0) {
                Spacer(Modifier.width(KrSpace.sm))
                Text("冷却 ${skill.cooldownLeft}", color = KrColor.Signal.warn, style = KrType.caption)
            }
            Spacer(Modifier.weight(1f))
            // Cooldown is checked before energy. A skill that is both cooling down and
            // unaffordable therefore shows the cooldown hint. The hint colour depends only on
            // locked.
            Text(
                when {
                    skill.cooldownLeft > 0 -> "冷却中"
                    energy < skill.energy -> "能量不足"
                    else -> "出招 ›"
                },
                color = if (locked) KrColor.Mist.m600 else KrColor.Gold.g400,
                style = KrType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // 只有效果代号能翻成可读文字时才显示效果行
        if (skill.effect.isNotEmpty() && effectLabel(skill.effect).isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text("效果 · " + effectLabel(skill.effect), color = KrColor.Mist.m600, style = KrType.caption)
        }
    }
}

/*
 * Draws one tappable option row whose fill, border, letter color and trailing mark all come from
 * an integer variant. The row keeps no state: the caller holds the variant and reacts to taps
 * through onClick.
 */


// One option row with a letter badge, its label, and an optional mark
// (check for variant 2, cross for variant 3) that follows the chosen variant.
@Composable
fun OptionRow(letter: String, text: String, variant: Int, onClick: () -> Unit) {
    // Variant 1 tints gold, 2 success and 3 danger, while 0 and any unlisted value get the
    // translucent white fill.
    val bg = when (variant) {
        2 -> KrColor.Signal.success.copy(alpha = 0.18f)
        3 -> KrColor.Signal.danger.copy(alpha = 0.16f)
        1 -> KrColor.Gold.g500.copy(alpha = 0.18f)
        else -> Color.White.copy(alpha = 0.55f)
    }
    // The stroke also colors the letter for every variant but 0, so an unlisted value such as 5
    // draws its letter in StrokePaper.
    val stroke = when (variant) {
        2 -> KrColor.Signal.success
        3 -> KrColor.Signal.danger
        1 -> KrColor.Gold.g600
        else -> KrColor.Semantic.strokePaper
    }
    // clip precedes background so the fill follows the rounded corners, and clickable precedes
    // padding so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(KrRadius.md)).background(bg)
            .border(1.dp, stroke, RoundedCornerShape(KrRadius.md))
            .clickable(onClick = onClick)
            .padding(horizontal = KrSpace.sm, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(letter, Modifier.width(20.dp), style = KrType.small.copy(fontWeight = FontWeight.Bold),
            color = if (variant == 0) KrColor.Ink.i700 else stroke)
        // weight(1f) gives the label the space left after the 20dp letter, pushing any mark to the
        // right edge.
        Text(text, Modifier.weight(1f), style = KrType.small, color = KrColor.Ink.i850)
        if (variant == 2) Text("✓", color = KrColor.Signal.success, style = KrType.body.copy(fontWeight = FontWeight.Bold))
        if (variant == 3) Text("✕", color = KrColor.Signal.danger, style = KrType.body.copy(fontWeight = FontWeight.Bold))
    }
}

/*
 * Renders the end-of-battle settlement screen from a single SettleResult as one scrolling column.
 * From top to bottom it shows the outcome headlines, a circular star badge, optional promotion
 * tags, a stat panel, a progress hint and two buttons. The screen keeps no state of its own. Every
 * value shown is read from result, and both navigation choices go back to the caller through
 * onBack and onAgain.
 */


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

/*
 * Shows a single label-and-value row and provides one-line helpers that either assign a new value
 * to a Compose state holder passed in by the caller or read the current value back out. The file
 * keeps no state of its own: every helper acts only on the holder it receives. Writes trigger
 * recomposition of whatever read that holder, and reads done during composition subscribe the
 * caller to later writes. Most helpers are private to this file; the query and search setters are
 * internal and so can be called anywhere in the module.
 */


// A row that displays a labelled result value, and a set of small helpers that
// write or read state for the home, path, codex, wrongbook and battle screens.
@Composable
fun ResultStat(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right, and Top alignment
    // keeps both tops level when one of them wraps onto more lines.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The label uses the muted shade and the small type style.
        Text(label, color = KrColor.Mist.m500, style = KrType.small)
        // Copying the body style and changing only the weight keeps its size and line height, so
        // values stay aligned with body text.
        Text(value, color = KrColor.Mist.m200, style = KrType.body.copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * The holder only registers assignments to value, so a changed list becomes visible only when a
 * new list reference is passed in here.
 */
private fun setHomeHeroes(state: MutableState<List<Hero>>, value: List<Hero>) { state.value = value }
private fun setHomeMonsters(state: MutableState<List<Monster>>, value: List<Monster>) { state.value = value }
/**
 * This setter is internal rather than private, so other files in the module can update the query
 * through it.
 */
internal fun setHomeQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setHomeFilter(state: MutableState<String>, value: String) { state.value = value }
internal fun setHomeSearch(state: MutableState<String>, value: String) { state.value = value }
/**
 * Writing intValue stores the primitive directly without boxing it into an object.
 */
private fun setHomeLevel(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * A read made inside composition links the caller to this holder, so a later colour change
 * recomposes it.
 */
private fun heroCardColor(state: State<Color>): Color = state.value
private fun heroCardBorderColor(state: State<Color>): Color = state.value
private fun setPathStages(state: MutableState<List<Stage>>, value: List<Stage>) { state.value = value }
private fun setPathRankBoard(state: MutableState<RankBoard>, value: RankBoard) { state.value = value }
private fun setPathTitle(state: MutableState<String>, value: String) { state.value = value }
/**
 * The value is stored unchecked, so an index of -1 is kept exactly as given.
 */
private fun setPathIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setPathSelected(state: MutableState<String>, value: String) { state.value = value }
private fun setPathPage(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * This float is returned unclamped, so any range limits depend on whatever wrote it.
 */
private fun stageTrailProgress(state: State<Float>): Float = state.value
private fun stageTrailAlpha(state: State<Float>): Float = state.value
private fun setCodexHeroes(state: MutableState<List<Hero>>, value: List<Hero>) { state.value = value }
private fun setCodexMonsters(state: MutableState<List<Monster>>, value: List<Monster>) { state.value = value }
private fun setCodexQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setCodexTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setCodexFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setWrongItems(state: MutableState<List<WrongItem>>, value: List<WrongItem>) { state.value = value }
private fun setWrongQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setWrongTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setWrongFilter(state: MutableState<String>, value: String) { state.value = value }
/**
 * Passing null clears the pending review pair.
 */
private fun setWrongReview(state: MutableState<Pair<String, ReviewResult>?>, value: Pair<String, ReviewResult>?) { state.value = value }
/**
 * Passing null clears the battle data rather than leaving the old value in place.
 */
private fun setBattleData(state: MutableState<BattleData?>, value: BattleData?) { state.value = value }
private fun setBattleLog(state: MutableState<String>, value: String) { state.value = value }
private fun setBattlePhase(state: MutableState<BattlePhase>, value: BattlePhase) { state.value = value }
private fun setBattleSkills(state: MutableState<List<Skill>>, value: List<Skill>) { state.value = value }
private fun setBattleHp(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleEnergy(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleTurn(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleCombo(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Passing null means no skill is picked.
 */
private fun setBattlePick(state: MutableState<SkillPick?>, value: SkillPick?) { state.value = value }
private fun setBattleAnswer(state: MutableState<AnswerResult?>, value: AnswerResult?) { state.value = value }
private fun setBattleSelected(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Writing floatValue stores the primitive float without boxing.
 */
private fun setBattleShake(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setBattleRound(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleScore(state: MutableIntState, value: Int) { state.intValue = value }
private fun setBattleStreak(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * The timer is stored as given: a countdown from 1 that subtracts 1 twice ends at -1.
 */
private fun setBattleTimer(state: MutableIntState, value: Int) { state.intValue = value }
