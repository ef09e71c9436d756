/*
 * Tests AppUpdater's check, download and install against files written to the updates folder:
 * publish writes a package of random bytes and a manifest with its version code and SHA-256, and
 * unpublish removes both after each test. The first test goes through the activity's dialog: a
 * click without install permission opens the settings screen, and one with it downloads the
 * package and starts the installer. The others call check and download directly, covering the
 * version rule, resuming of part files and the hash check.
 */
package com.brilevan.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Update check, download and install against the update stand-in (stubs/servers/run/updates). */
class UpdateTest : AppTest() {
    /**
     * A path relative to the working directory the tests run in.
     */
    private val folder = File("stubs/servers/run/updates")
    /**
     * A fixed seed gives the same 300000 bytes on every run.
     */
    private val apk = Random(15).nextBytes(300_000)

    private fun publish(versionCode: Int) {
        File(folder, "HuiJian.apk").writeBytes(apk)
        // Lowercase hex of the package's SHA-256, so the manifest matches the bytes written.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(folder, "latest.json").writeText(
            """{"versionCode": $versionCode, "versionName": "2.0.0", "apkUrl": "https://updates.example/HuiJian.apk",
               "sha256": "$sha256", "notes": "全新剪辑引擎", "required": true}"""
        )
    }

    @After
    fun unpublish() {
        // Removed after each test, so a later test sees no update unless it publishes one.
        File(folder, "latest.json").delete()
        File(folder, "HuiJian.apk").delete()
    }

    @Test
    fun aNewerBuildIsOfferedDownloadedAndInstalled() {
        publish(20)
        val activity = launchMain()
        compose.waitForText("发现新版本 2.0.0")
        compose.onNodeWithText("全新剪辑引擎").assertExists()
        // With required set to true the dialog has no way to put the update off.
        compose.onNodeWithText("稍后再说").assertDoesNotExist()
        compose.onNodeWithText("立即更新").performClick()
        // Without permission to install packages, the click opens the system screen that grants it
        // for this app.
        compose.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.brilevan.app", settings.action to settings.dataString)

        // Once installs are allowed, the same button downloads the package and hands it to the
        // package installer through a content URI.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("立即更新").performClick()
        compose.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("content://com.brilevan.app.files/updates/HuiJian-2.0.0.apk", installer.dataString)
        assertArrayEquals(apk, File(activity.getExternalFilesDir(null), "updates/HuiJian-2.0.0.apk").readBytes())
    }

    @Test
    fun onlyANewerVersionCodeIsOffered() {
        // 19 is not offered and 20 is, so only version codes above 19 count as newer.
        publish(19)
        assertNull(runBlocking { AppUpdater(app).check() })
        publish(20)
        assertNotNull(runBlocking { AppUpdater(app).check() })
    }

    @Test
    fun aDownloadResumesItsPartsAndIsCheckedAgainstItsHash() {
        publish(20)
        val update = runBlocking { AppUpdater(app).check() }!!
        val directory = File(app.getExternalFilesDir(null), "updates").apply { mkdirs() }
        // Part files are hidden, dot-prefixed and numbered from 0.
        val firstPart = File(directory, ".HuiJian-2.0.0.part0")
        // The first of four parts (75 000 bytes) is half on disk: the rest comes as a byte range.
        firstPart.writeBytes(apk.copyOf(37_500))
        val reports = mutableListOf<DownloadProgress>()
        val file = runBlocking { AppUpdater(app).download(update) { reports += it } }.getOrThrow()
        // The 37500 resumed bytes are 12.5% of 300000, rounded down to 12, so the first report
        // already counts them.
        assertEquals(12, reports.first().percent)
        assertArrayEquals(apk, file.readBytes())
        // Parts are deleted once joined into the finished file.
        assertFalse(firstPart.exists())

        // Resumed bytes that differ from the server's make a file whose hash is not the published one.
        firstPart.writeBytes(ByteArray(37_500))
        val result = runBlocking { AppUpdater(app).download(update) {} }
        assertEquals("APK 校验失败，请重试", result.exceptionOrNull()?.message)
        // A failed hash removes the finished file left by the first download.
        assertFalse(file.exists())
    }
}
