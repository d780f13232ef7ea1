/*
 * Checks that a newer release offered at start can be downloaded and then handed to the package
 * installer through a file-provider URI with read permission.
 */
package com.ixtetor.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    @Test
    fun newerReleaseDownloadsAndInstalls() {
        waitFor("发现新版 1.1.0（2）")
        click("下载并安装")
        // Poll for up to 10 seconds, because the install activity starts only after the download
        // finishes.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.ixtetor.app.fileprovider", intent.data!!.authority)
        // Mask the flags so that other flags on the intent do not fail the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
