/*
 * Checks KrApi and KrUpdate rules without UI: server errors surface as KrError, JSON parsers fill
 * defaults, version strings compare part by part, and an APK download is verified against its
 * SHA-256. setUp starts StandInServer and then initialises KrApi before every test, so calls reach
 * the running server.
 */
package com.ixtetor.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() {
        StandInServer.start()
        KrApi.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Runs the suspend block to completion and returns what it threw, or null.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun serverErrorsBecomeKrError() {
        // Before guest sign-in there is no token, so me() must fail.
        val noToken = failure { KrApi.me() }
        assertTrue(noToken is KrError && noToken.message!!.contains("未登录"))
        runBlocking { KrApi.guest() }
        val refused = failure { KrApi.startBattle("nowhere", "newton") }
        assertTrue(refused is KrError)
        assertEquals("雾兽不存在", refused!!.message)
    }

    @Test
    fun parsersFillDefaults() {
        // An empty avatar and a null nextExp both parse as null, and absent numbers take defaults
        // such as level 1 and staminaMax 120.
        val p = JSONObject("""{"avatar":"","stage":{"nextExp":null}}""").toProfile()
        assertEquals(1, p.level)
        assertEquals(120, p.staminaMax)
        assertEquals(1, p.levelNeed)
        assertNull(p.avatar)
        assertNull(p.nextExp)
        val h = JSONObject("""{"subject":"math","unlock":"","skills":[{}]}""").toHero()
        assertEquals("math", h.mainSubject)
        assertEquals(1.0, h.hpCoef, 0.0)
        assertEquals(1, h.unlockLevel)
        assertTrue(h.unlocked)
        assertNull(h.unlock)
        val s = h.skills.single()
        assertEquals("single", s.qtype)
        assertEquals(1.0, s.ratio, 0.0)
        assertTrue(s.usable)
        assertEquals(0, s.cooldownLeft)
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 1.10 beats 1.9 and 1.0.1 beats 1.0, while 1.0 is not newer
        // than 1.0.0.
        assertTrue(KrUpdate.isNewer("1.10", "1.9"))
        assertTrue(KrUpdate.isNewer("1.0.1", "1.0"))
        assertFalse(KrUpdate.isNewer("1.0", "1.0.0"))
        assertFalse(KrUpdate.isNewer("0.9.9", "1.0"))
    }

    @Test
    fun packageWithOtherSha256IsRefused() {
        val release = runBlocking { KrApi.latestRelease() }!!
        val dest = File(KrUpdate.updatesDir(RuntimeEnvironment.getApplication()), "update.apk")
        // A digest that differs from release.sha256 must fail and leave no file at dest.
        val error = failure { KrUpdate.downloadApk(release.downloadUrl, dest, "0".repeat(64)) {} }
        assertTrue(error is KrError)
        assertFalse(dest.exists())
        assertEquals("下载失败（HTTP 404）", failure { KrUpdate.downloadApk("/api/app/missing", dest, release.sha256) {} }?.message)
        var progress = 0f
        // The last progress value reported is 1f, and the file length matches release.size.
        runBlocking { KrUpdate.downloadApk(release.downloadUrl, dest, release.sha256) { progress = it } }
        assertEquals(release.size, dest.length())
        assertEquals(1f, progress)
    }
}
