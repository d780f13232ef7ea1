/*
 * Renders the home screen from the given UserProfile plus hero and monster lists that it loads
 * itself through KrApi inside a LaunchedEffect, keeping them in remembered Compose state. The load
 * runs again whenever the caller changes refreshKey or the retry button bumps a local counter.
 * Hero taps check unlock and level before changing the selected hero id, and tapping a monster row
 * passes that id, with the monster, to onPrepare.
 */
package com.ixtetor.app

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrMotion
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import com.ixtetor.design.KrRadius
import kotlinx.coroutines.ensureActive

// Home view: player header, hero picker and the monster list with its error and retry state.
@Composable
fun HomeScreen(
    profile: UserProfile,
    refreshKey: Int,
    onPrepare: (Monster, String) -> Unit,
    onLogout: () -> Unit,
) {
    var heroes by remember { mutableStateOf<List<Hero>>(emptyList()) }
    var monsters by remember { mutableStateOf<List<Monster>>(emptyList()) }
    // Starts as "newton" before anything loads; the effect replaces it once the loaded list shows
    // it is not an unlocked hero.
    var selectedHero by remember { mutableStateOf("newton") }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Kept apart from loadError: only hero taps set or clear it, so a reload leaves the last pick
    // message on screen.
    var pickError by remember { mutableStateOf<String?>(null) }
    // Only the retry button changes this; because it is an effect key, incrementing it restarts
    // the load even when refreshKey is unchanged.
    var nonce by remember { mutableIntStateOf(0) }

    // If either key changes while a load is running, Compose cancels that coroutine and starts a
    // new one.
    LaunchedEffect(refreshKey, nonce) {
        loading = true
        loadError = null
        try {
            // The two calls run one after the other; if codex() throws, heroes already holds the
            // new list while monsters keeps its previous value.
            heroes = KrApi.heroes()
            monsters = KrApi.codex()
            // For example, if "newton" is locked and the first unlocked hero has id "x", the
            // selection becomes "x"; with no such hero it falls back to "newton". Like a tap,
            // this check also skips heroes above the player's level.
            if (heroes.none { it.id == selectedHero && it.unlocked && it.unlockLevel <= profile.level }) {
                selectedHero = heroes.firstOrNull { it.unlocked && it.unlockLevel <= profile.level }?.id ?: "newton"
            }
        } catch (e: Exception) {
            // A load cancelled by a restart leaves the state to the new load.
            ensureActive()
            loadError = e.message ?: "加载失败"
        }
        // Reached on both success and failure, so the loading placeholder never stays up after a
        // failed call.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = KrSpace.base)
    ) {
        Spacer(Modifier.height(KrSpace.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharAvatar("npc_diandian", 46.dp, ring = KrColor.Gold.g600)
            Spacer(Modifier.width(KrSpace.md))
            Column(modifier = Modifier.weight(1f)) {
                Text("灯下知界", color = KrColor.Mist.m500, style = KrType.caption)
                Text(
                    profile.nickname,
                    color = KrColor.Paper.p100,
                    style = KrType.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // clickable comes before padding, so the tap area includes the extra 8dp on each side
            // of the text.
            Text(
                "退出",
                color = KrColor.Mist.m500,
                style = KrType.small,
                modifier = Modifier.clickable { onLogout() }.padding(8.dp),
            )
        }

        Spacer(Modifier.height(KrSpace.md))

        KrPanel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Tag("Lv.${profile.level}", KrColor.Gold.g400)
                Spacer(Modifier.width(KrSpace.sm))
                Tag(profile.stageName, KrColor.Gold.g500)
                Spacer(Modifier.weight(1f))
                // Below 12, the stamina text turns to the warning colour.
                Text(
                    "专注 ${profile.stamina}/${profile.staminaMax}",
                    color = if (profile.stamina < 12) KrColor.Signal.warn else KrColor.Mist.m400,
                    style = KrType.caption,
                )
            }
            Spacer(Modifier.height(KrSpace.sm))
            // levelNeed is floored at 1 to avoid dividing by zero, and the result is clamped: 30
            // exp out of 120 gives 0.25, while 30 out of 0 gives 30, shown as 1.
            RowProgress((profile.levelExp.toFloat() / profile.levelNeed.coerceAtLeast(1)).coerceIn(0f, 1f))
            Spacer(Modifier.height(KrSpace.xs))
            // A null nextExp is read as the top rank, so the next-rank and next-level hints are
            // replaced by a fixed line.
            Text(
                if (profile.nextExp != null) {
                    "距 ${profile.nextName} 还需 ${profile.toNext} 学识 · 升到 Lv.${profile.level + 1} 还需 ${profile.levelNeed - profile.levelExp}"
                } else {
                    "已达最高段位 · 院士"
                },
                color = KrColor.Mist.m500,
                style = KrType.caption,
            )
            Spacer(Modifier.height(KrSpace.sm))
            // 关键数值：固定两行（学识/币/力 + 战绩）
            Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.sm)) {
                MiniFact("学识", profile.exp.toString())
                MiniFact("学识币", profile.coins.toString())
                MiniFact("知界力", profile.cpTotal.toString())
            }
            Spacer(Modifier.height(KrSpace.xs))
            Text(
                "出战 ${profile.battles} 场 · 胜 ${profile.wins}",
                color = KrColor.Mist.m600,
                style = KrType.caption,
            )
        }

        Spacer(Modifier.height(KrSpace.lg))
        SectionTitle("选择先贤", "每位先贤五招：基础 / 专精 / 奥义")
        // The placeholder appears only during a first load; on a reload the old heroes stay
        // visible. If loading ends with no heroes, this section shows nothing.
        if (loading && heroes.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                Text("加载先贤…", color = KrColor.Mist.m500, style = KrType.small)
            }
        } else if (heroes.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(KrSpace.md)) {
                items(heroes) { h ->
                    OutlineGoldCard(
                        selected = selectedHero == h.id,
                        onClick = {
                            if (h.unlocked) {
                                // An unlocked hero above the player's level is refused with a
                                // message and the current selection stays as it is.
                                if (h.unlockLevel > profile.level) {
                                    pickError = "「${h.name}」需 Lv.${h.unlockLevel}，当前只有 Lv.${profile.level}"
                                } else {
                                    selectedHero = h.id
                                    pickError = null
                                }
                            } else pickError = "「${h.name}」尚未解锁"
                        },
                        modifier = Modifier.width(132.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CharAvatar(h.avatar, 44.dp, ring = if (h.unlocked) KrColor.Gold.g600 else KrColor.Semantic.strokeHairline)
                            Spacer(Modifier.height(KrSpace.xs))
                            // 名称易溢出：单行 ellipsis
                            Text(
                                h.name,
                                color = if (h.unlocked) KrColor.Paper.p100 else KrColor.Mist.m500,
                                style = KrType.body.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                when {
                                    // Locked state is checked before the level gate, so a locked
                                    // hero shows its sealed label even when the player's level is
                                    // high enough.
                                    !h.unlocked -> sealedLabel(h.unlockLevel)
                                    h.unlockLevel > profile.level -> "需 Lv.${h.unlockLevel}"
                                    else -> "Lv.${h.unlockLevel}"
                                },
                                color = gradeColor(
                                    h.grade,
                                    when {
                                        // This fallback colour follows the same order as the label
                                        // above and is passed to gradeColor together with the
                                        // hero's grade.
                                        !h.unlocked -> KrColor.Mist.m500
                                        h.unlockLevel > profile.level -> KrColor.W(0.30f)
                                        else -> Color(0xFF8FB9A2)
                                    },
                                ),
                                style = KrType.caption,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }
        }
        // Shown under the picker until a valid pick clears it.
        pickError?.let {
            Spacer(Modifier.height(KrSpace.sm)); Text(it, color = KrColor.Signal.warn, style = KrType.caption)
        }

        Spacer(Modifier.height(KrSpace.lg))
        SectionTitle("雾兽来袭", "选招出题，答得越快伤害越高")
        // A load error replaces the whole monster list with its message and a retry button.
        if (loadError != null) {
            KrPanel(Modifier.fillMaxWidth()) {
                Text(loadError!!, color = KrColor.Signal.warn, style = KrType.small)
                Spacer(Modifier.height(KrSpace.sm))
                // Incrementing nonce restarts the LaunchedEffect and clears loadError.
                GhostButton("重试", Modifier.width(140.dp)) { nonce++ }
            }
        } else {
            // Each row's callback reads selectedHero when tapped, so it sends the hero chosen at
            // that moment.
            monsters.forEach { m ->
                MonsterRow(m) { onPrepare(m, selectedHero) }
                Spacer(Modifier.height(KrSpace.md))
            }
        }

        // Leaves space at the bottom so the last monster row can scroll clear of the screen edge.
        Spacer(Modifier.height(KrSpace.xxl))
    }
}

/*
 * Shows a modal dialog that lays out a list of stages as a vertical timeline, with one row per
 * stage in list order: a dot and connector on the left, and the stage's name, tag, levels, city
 * and requirement on the right. A local shown flag flips once after the first composition and
 * drives two animated floats that scale and fade the whole card in. The header close glyph, the
 * footer link and a dismiss request all call onClose. The dialog only goes away when the caller
 * stops composing it.
 */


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
        animationSpec = tween(KrMotion.BASE),
        label = "trailScale",
    )
    // alpha is read inside the graphicsLayer block, so its frame-by-frame changes are applied to
    // the layer. The scale value is instead passed to Modifier.scale during composition.
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(KrMotion.BASE),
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
