/*
 * UI tests of app start-up: prepare first runs the base setup, then changes KrApi state only for
 * the test named. Each test then drives the screens by their visible text and checks KrApi
 * afterwards.
 */
package com.ixtetor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    override fun prepare(test: String) {
        super.prepare(test)
        // Only these two tests get a stale token or a user who has not been onboarded. Every other
        // test keeps the state that super.prepare left.
        if (test == "staleTokenLeadsToSignIn") KrApi.token = "stale"
        if (test == "guideComesBeforeMainAndReplays") KrApi.onboarded = false
    }

    @Test
    fun staleTokenLeadsToSignIn() {
        waitFor("游客进入知界")
        // Reaching the guest screen with an empty token shows the stale token was cleared.
        assertEquals("", KrApi.token)
    }

    @Test
    fun guideComesBeforeMainAndReplays() {
        waitFor("第一课 · 出招")
        // The guide must be showing before the main screen.
        assertTrue(!shows("雾兽来袭"))
        click("下一步", substring = true)
        click("下一步", substring = true)
        click("进入第一战")
        waitFor("雾兽来袭")
        assertTrue(KrApi.onboarded)
        click("我的")
        click("重看新手引导")
        waitFor("第一课 · 出招")
        // Skipping the replayed guide also lands on the main screen.
        click("跳过")
        waitFor("雾兽来袭")
        click("我的")
        click("重看新手引导")
        click("下一步", substring = true)
        click("下一步", substring = true)
        click("进入第一战")
        waitFor("雾兽来袭")
    }
}
