/*
 * Runs a single battle screen against a monster. A keyed effect starts the battle through KrApi.
 * The screen then cycles PICK → QUESTION → FEEDBACK: tapping a skill fetches a question, an option
 * tap or the timer's timeout submits an answer, and next() either returns to PICK or settles the
 * battle. Every server reply replaces the local HP, energy, combo and skill values, so the client
 * keeps no game rules of its own beyond enabling skills. Three LaunchedEffects work from the
 * shared state: the battle start, the question countdown and the optional auto-advance. The busy
 * flag keeps a second request from starting while one is running.
 */
package com.ixtetor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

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
    var autoSec by remember { mutableIntStateOf(KrApi.getAutoNextSeconds()) }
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
                val r = KrApi.answer(d.battleId, p.seq, choice, elapsedMs)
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
                    onSettled(KrApi.settle(d.battleId))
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
            "对手 · ${b.monster.name} · 难度 ×${format2(b.monster.difficulty)}",
            onBack = onQuit,
            right = { Tag(subjectLabel(b.subject), subjectColor(b.subject)) },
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
                        if (f != null) "${f.qLabel} ×${format2(f.qDeal)}" else "VS",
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
                                    pick = KrApi.pickSkill(d.battleId, s.id)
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
                        fill = KrColor.Semantic.surfacePaper, stroke = KrColor.Semantic.strokePaper,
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
                        val speakAvail = KrApi.getSpeechOn()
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
                            Spacer(Modifier.height(6.dp))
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
                            Spacer(Modifier.height(4.dp))
                            // The explanation opens automatically when the auto-explain setting is
                            // on; otherwise it opens on tap. next() resets the tap for each
                            // question.
                            if (KrApi.getAutoExplain() || showExplain) {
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
                            Spacer(Modifier.height(6.dp))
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
                                            autoSec = v; KrApi.setAutoNextSeconds(v)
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
