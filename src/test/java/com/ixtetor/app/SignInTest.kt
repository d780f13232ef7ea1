/*
 * Covers the sign-in screen: guest entry, password login with remembered credentials, the admin
 * tab, SMS registration, input checks and an unreachable server. prepare skips AppTest's guest
 * sign-in, so each test starts signed out, and it takes a new phone number from the clock for
 * every test.
 */
package com.ixtetor.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class SignInTest : AppTest() {
    private var phone = ""

    override fun prepare(test: String) {
        KrApi.onboarded = true
        // The number is 139 plus the low eight digits of nanoTime, zero-padded, so 42 gives
        // 13900000042.
        phone = "139%08d".format(System.nanoTime() % 100_000_000)
    }

    @Test
    fun guestEntryOpensHome() {
        click("游客进入知界")
        waitFor("雾兽来袭")
        waitFor("游客", substring = true)
        assertTrue(KrApi.loggedIn)
    }

    @Test
    fun passwordLoginRemembersAndForgets() {
        registered(phone, "secret1")
        type("手机号", phone)
        type("密码", "secret1")
        click("记住密码")
        click("登 录")
        // The new account's nickname is 知友 followed by the last four digits of the phone.
        waitFor("知友${phone.takeLast(4)}")
        assertEquals(phone, KrApi.savedAccount)
        assertEquals("secret1", KrApi.savedPassword)
        click("退出")
        waitFor(phone)
        // Unchecking remember-password clears both rememberPwd and the saved password.
        click("记住密码")
        assertFalse(KrApi.rememberPwd)
        assertEquals("", KrApi.savedPassword)
    }

    @Test
    fun adminTabAdmitsOnlyTheAdmin() {
        registered(phone, "secret1")
        click("管理员登录")
        type("账号", phone)
        type("密码", "secret1")
        click("进入管理端")
        // A registered account that is not an admin is refused and stays signed out.
        waitFor("该账号不是管理员，请切换为用户登录")
        assertFalse(KrApi.loggedIn)
        type("账号", "administrator")
        type("密码", "admin123456")
        click("进入管理端")
        waitFor("管理员")
        waitFor("雾兽来袭")
    }

    @Test
    fun smsCodeRegistersAccount() {
        click("立即注册")
        type("手机号", phone)
        click("发送验证码")
        waitFor("联调验证码", substring = true)
        assertTrue(shows("s 后重发", substring = true))
        // Reads the hint's full text from semantics and takes its first six-digit run as the code.
        val hint = compose.onAllNodesWithText("联调验证码", true).fetchSemanticsNodes()[0]
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
        type("密码", "secret1")
        type("确认密码", "secret1")
        type("短信验证码", Regex("\\d{6}").find(hint)!!.value)
        click("注 册")
        waitFor("知友${phone.takeLast(4)}")
    }

    @Test
    fun signInChecksRefuseBadInput() {
        click("登 录")
        waitFor("请输入手机号")
        type("手机号", phone)
        click("登 录")
        waitFor("请输入密码")
        type("密码", "wrong-password")
        click("登 录")
        waitFor("账号或密码错误")
        click("立即注册")
        type("手机号", "12345")
        click("注 册")
        waitFor("请输入正确的 11 位手机号")
        type("手机号", phone)
        type("密码", "12345")
        click("注 册")
        // Five characters is below the six-character minimum.
        waitFor("密码长度需为 6–32 位")
        type("密码", "123456")
        type("确认密码", "654321")
        click("注 册")
        waitFor("两次输入的密码不一致")
        type("确认密码", "123456")
        click("注 册")
        waitFor("请输入短信验证码")
    }

    @Test
    fun unreachableServerShowsError() {
        // Binds a free port and closes it, so nothing listens there and guest entry must fail with
        // an error naming the host.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        KrApi.baseUrl = "http://127.0.0.1:$closed"
        click("游客进入知界")
        waitFor("127.0.0.1", substring = true)
        assertFalse(KrApi.loggedIn)
    }
}
