package com.ixtetor.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: does the host's part and no more. It starts the stand-in server (stubs/server.py),
 * points the app's base URL setting at it, launches MainActivity under Robolectric, lets it run and
 * prints what the screen shows, first the boot screen and then the screen that follows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun screen() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.texts() }

    /** What the activity shows this moment, read without waiting for it to settle. */
    private fun View.now(): List<String> = when (this) {
        is ViewRootForTest -> semanticsOwner.rootSemanticsNode.texts()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).now() }
        else -> emptyList()
    }

    @Test
    fun start() {
        StandInServer.start()
        println("server: " + System.getProperty("kr.baseUrl"))
        ActivityScenario.launch(MainActivity::class.java).use {
            var boot = emptyList<String>()
            it.onActivity { a -> boot = a.window.decorView.now() }
            println("== screen ==\n" + boot.joinToString("\n"))
            compose.waitUntil(10_000) { screen().let { it.isNotEmpty() && it != boot } }
            println("== screen ==\n" + screen().joinToString("\n"))
        }
    }
}
