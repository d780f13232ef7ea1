/*
 * Drives the home, battle, path, codex, wrongbook and eye-care screens through the UI as AppTest's
 * guest. prepare adds server state for each test before the activity starts: tests whose names
 * begin with wrongbook get one wrongly answered question, and one of them also gets a first
 * correct review. drawQuestion finds the shown question by matching StandInServer's stems, and
 * fightToResult repeats it until the battle can be settled.
 */
package com.ixtetor.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.shadows.ShadowTextToSpeech

class GameTest : AppTest() {
    private var wrongStem = ""

    override fun prepare(test: String) {
        super.prepare(test)
        // Runs for both wrongbook tests, and the stem is kept so each can find its entry on
        // screen.
        if (test.startsWith("wrongbook")) wrongStem = answerWrongly()
        if (test == "wrongbookReviewMasters") runBlocking {
            val w = KrApi.wrongbook().first()
            // One correct review here plus the one made in wrongbookReviewMasters gives the 2/2
            // streak that test waits for.
            KrApi.reviewWrong(w.id, w.answer)
        }
    }

    /** Uses the first skill and waits for its question; returns (stem, letter of the right option). */
    private fun drawQuestion(): Pair<String, String> {
        click("格物致知")
        compose.waitUntil(10_000) { StandInServer.stems.any { shows(it) } }
        return StandInServer.rightOption { shows(it) }
    }

    private fun fightToResult() {
        waitFor("第 1 / 8 招")
        // Each round taps the right letter, so every move lands. From the second round on, the
        // next-move button has to be pressed first.
        while (!shows("结算战果")) {
            if (shows("下一招")) click("下一招")
            click(drawQuestion().second)
            waitFor("破招！")
        }
        click("结算战果")
        waitFor("雾兽溃散")
    }

    @Test
    fun storedTokenRestoresProfile() {
        waitFor(me.nickname)
        waitFor("出战 0 场 · 胜 0")
    }

    @Test
    fun homeHeroPickLeadsToPrep() {
        click("司马迁")
        waitFor("「司马迁」需 Lv.5，当前只有 Lv.1")
        click("祖冲之")
        click("挑战")
        waitFor("战前准备")
        waitFor("以 祖冲之 出战")
    }

    @Test
    fun homeReloadOutlivesTheLoadItCancels() {
        // A listening socket that never answers by itself holds HomeScreen's first load open, and
        // accept waits at most 10 s for it.
        val held = ServerSocket(0).apply { soTimeout = 10_000 }
        val server = KrApi.baseUrl
        KrApi.baseUrl = "http://127.0.0.1:${held.localPort}"
        val key = mutableIntStateOf(0)
        // The callbacks do nothing. Bumping key below makes HomeScreen load again, this time
        // against StandInServer.
        compose.runOnUiThread { compose.activity.setContent { HomeScreen(me, key.intValue, { _, _ -> }, {}) } }
        compose.waitForIdle()
        held.accept().use { first ->
            KrApi.baseUrl = server
            key.intValue++
            waitFor("挑战")
            // The cancelled first load gets its answer only now.
            val request = first.getInputStream().bufferedReader()
            // Reads request lines up to the blank line that ends the headers before replying.
            while (request.readLine().isNotEmpty()) Unit
            val body = """{"ok":true,"heroes":[]}"""
            first.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
        }
        // waitUntil throws when time runs out, so a failure here means the retry text never
        // appeared after the late reply.
        assertFalse(runCatching { compose.waitUntil(2_000) { shows("重试") } }.isSuccess)
        assertTrue(shows("挑战"))
    }

    @Test
    fun battleSettlesThenAgainAndBack() {
        click("挑战")
        click("以 牛顿 出战")
        fightToResult()
        click("再来一战")
        fightToResult()
        click("返回战场")
        waitFor("出战 2 场 · 胜 2")
    }

    @Test
    fun readAloudFollowsSpeechSetting() {
        click("挑战")
        click("以 牛顿 出战")
        val (stem, option) = drawQuestion()
        click("朗读")
        val tts = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(tts.lastSpokenText.startsWith(stem))
        // Turning speech off mid-battle must silence the next read-aloud, so after clearing,
        // lastSpokenText has to stay null.
        KrApi.speechOn = false
        click(option)
        click("下一招")
        drawQuestion()
        tts.clearLastSpokenText()
        click("朗读")
        assertEquals(null, tts.lastSpokenText)
    }

    @Test
    fun pathShowsStagesAndRank() {
        click("修行")
        waitFor("${me.nickname}（我）")
        click("❖")
        waitFor("院士  · Lv.71-80", substring = true)
    }

    @Test
    fun codexListsMonstersAndHeroes() {
        click("图鉴")
        waitFor("先贤 5 位 · 雾兽 0 / 3")
        waitFor("纪年雾兽")
        click("牛顿")
        waitFor("生卒年 · 1643–1727", substring = true)
    }

    @Test
    fun wrongbookReviewMasters() {
        click("错题")
        click(wrongStem)
        val (_, option) = StandInServer.rightOption { it == wrongStem }
        click(option)
        waitFor("答对 · 连续 2/2 · 掌握 100%")
        waitFor("已掌握，移出复习队列")
    }

    @Test
    fun wrongbookBattleAsksWrongQuestions() {
        click("错题")
        click("用错题开战")
        waitFor("第 1 / 8 招")
        click("格物致知")
        waitFor(wrongStem)
    }

    @Test
    fun eyeCareRemindsAfterAStretch() {
        waitFor("雾兽来袭")
        // Advances the test clock by the full reminder interval in milliseconds, after which the
        // dismiss button must be there.
        compose.mainClock.advanceTimeBy(EYE_CARE_MINUTES * 60_000)
        click("好的")
        KrApi.eyeCare = false
        // With eye care off, another full interval must bring no reminder.
        compose.mainClock.advanceTimeBy(EYE_CARE_MINUTES * 60_000)
        compose.waitForIdle()
        assertTrue(!shows("休息一下"))
    }
}
