/*
 * Exercises the guest's profile screen: saving a nickname, four switches and the auto-next choice
 * surviving an activity recreate, clearing local cache, picking an avatar through a content URI,
 * logout and account deletion. Switches are found as toggleable nodes in screen order, so indexes
 * 0 to 3 follow the order the existing comment names.
 */
package com.ixtetor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun switches() = compose.onAllNodes(isToggleable())

    @Test
    fun nicknameAndSwitchesAreKept() {
        click("我的")
        // An empty nickname must be refused before any save.
        type("昵称", "")
        click("保存昵称")
        waitFor("昵称不能为空")
        type("昵称", "格物少年")
        click("保存昵称")
        waitFor("昵称已保存")
        assertEquals("格物少年", runBlocking { KrApi.me() }.nickname)
        // Flips each of the first four switches once, and the recreate below checks that the new
        // states are read back.
        repeat(4) { switches()[it].performClick() }
        click("5 秒")
        compose.activityRule.scenario.recreate()
        click("我的")
        waitFor("格物少年")
        // speech, auto-explain, reduce-motion and eye-care, each flipped from its default
        listOf(false, false, true, false).forEachIndexed { i, on ->
            if (on) switches()[i].assertIsOn() else switches()[i].assertIsOff()
        }
        assertEquals(5, KrApi.autoNextSeconds)
        // Clearing cache restores speechOn and eyeCare to true and onboarded to false, as the
        // asserts below require.
        click("清除本地缓存")
        waitFor("本地缓存已清除")
        assertTrue(KrApi.speechOn && KrApi.eyeCare)
        assertFalse(KrApi.onboarded)
    }

    @Test
    fun avatarPickedIsSaved() {
        click("我的")
        val uri = Uri.parse("content://gallery/avatar.png")
        shadowOf(compose.activity.contentResolver)
            .registerInputStream(uri, File("src/main/res/drawable/char_newton.png").inputStream())
        // The avatar control is taken to be the first clickable node without text.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0].performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Hands the picked URI back as an OK result, the way a gallery would.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("头像已更新")
        assertTrue(runBlocking { KrApi.me() }.avatar!!.startsWith("data:image/png;base64,"))
    }

    @Test
    fun logoutReturnsToSignIn() {
        click("我的")
        click("退出登录")
        waitFor("游客进入知界")
        assertFalse(KrApi.loggedIn)
    }

    @Test
    fun deleteAccountRemovesIt() {
        val token = KrApi.token
        click("我的")
        click("注销账号")
        click("确认注销")
        waitFor("游客进入知界")
        // With the old token put back, the server must still report not signed in, so the account
        // is gone and not just signed out.
        KrApi.token = token
        val error = runCatching { runBlocking { KrApi.me() } }.exceptionOrNull()
        assertTrue(error is KrError && error.message!!.contains("未登录"))
    }
}
