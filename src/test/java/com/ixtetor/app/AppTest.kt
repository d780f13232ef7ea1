package com.ixtetor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Starts stubs/server.py once per JVM on a free port and points KrApi's base URL setting at it. */
object StandInServer {
    val data = JSONObject(File("stubs/data.json").readText())

    fun start() {
        if (System.getProperty("kr.baseUrl") != null) return
        val port = ServerSocket(0).use { it.localPort }
        val proc = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) {
                System.setProperty("kr.baseUrl", "http://127.0.0.1:$port")
                return
            }
            Thread.sleep(100)
        }
        error("stand-in server did not start")
    }

    private val questions = data.getJSONArray("questions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    val stems = questions.map { it.getString("stem") }

    /** The right option of a question, read from the server's data file. */
    fun answerOf(questionId: String) = questions.first { it.getString("id") == questionId }.getInt("answer")

    /** The question whose stem is on screen, as (stem, letter of the right option). */
    fun rightOption(shown: (String) -> Boolean) = questions.first { shown(it.getString("stem")) }.let {
        it.getString("stem") to "${'A' + it.getInt("answer")}"
    }
}

/**
 * Launches MainActivity under Robolectric against the stand-in server. [prepare] runs before the
 * activity starts; by default it signs in as a guest and marks the guide as seen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    lateinit var me: UserProfile

    /** Runs before the activity starts, with the test method's name. */
    open fun prepare(test: String) {
        me = runBlocking { KrApi.guest().second }
        KrApi.onboarded = true
    }

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base: Statement, d: Description ->
        object : Statement() {
            override fun evaluate() {
                StandInServer.start()
                KrApi.init(RuntimeEnvironment.getApplication())
                prepare(d.methodName)
                base.evaluate()
            }
        }
    }.around(compose)

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) {
        try {
            compose.waitUntil(timeout) { shows(text, substring) }
        } catch (e: Throwable) {
            println("missing $text on\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw e
        }
    }

    fun click(text: String, substring: Boolean = false) {
        // Lazy rows compose only what is in view, so scroll them to the text until it shows.
        compose.waitUntil(10_000) {
            shows(text, substring) || compose.onAllNodes(hasScrollToIndexAction()).run {
                repeat(fetchSemanticsNodes().size) { runCatching { get(it).performScrollToNode(hasText(text, substring)) } }
                shows(text, substring)
            }
        }
        compose.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Registers a phone account through the app's own calls and signs it out again. */
    fun registered(phone: String, password: String) = runBlocking {
        val code = KrApi.sendSms(phone, "register").devCode!!
        KrApi.register(phone, password, password, code)
        KrApi.token = ""
    }

    /** Answers one question of a fresh battle wrongly, so it goes to the wrongbook; returns its stem. */
    fun answerWrongly(): String = runBlocking {
        val b = KrApi.startBattle("decimal", "newton")
        val p = KrApi.pickSkill(b.id, b.skills[0].id)
        KrApi.answer(b.id, p.seq, (StandInServer.answerOf(p.question.id) + 1) % p.question.options.size, 1000)
        p.question.stem
    }
}
