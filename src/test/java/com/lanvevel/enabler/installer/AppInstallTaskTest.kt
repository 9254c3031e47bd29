/*
 * Runs the whole install path against Host and a local UpdateBackend that serves the APKs and
 * settings found in the test's folder: check, download, verification, session install, result
 * report and the next alarm. Each test boots the app and lets Host act as the device until the
 * service stops. It then reads the results posted to /result/ and the alarm set for the next
 * check, so a test fails if the app leaves its service running or sets no alarm.
 */
package com.lanvevel.enabler.installer

import android.content.pm.PackageManager
import com.lanvevel.enabler.storage.AppStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.Host
import stubs.HostPackageInstaller
import stubs.UpdateBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppInstallTaskTest {
    @get:Rule val folder = TemporaryFolder()
    private val host = Host()
    private val storage = AppStorage(host.app)

    /**
     * Clearing first makes each run return only its own result reports, each parsed into its query
     * map.
     */
    private fun runOnce(backend: UpdateBackend): List<Map<String, String>> {
        backend.requests.clear()
        host.boot()
        host.runUntilStopped()
        return backend.requests.filter { it.path.startsWith("/result/") }.map { UpdateBackend.query(it) }
    }

    private fun assertNextCheckIn(delayMs: Long) {
        val alarm = host.alarms.nextScheduledAlarm!!
        // Allows up to 5 s between setting the alarm and this check. For 300_000, a trigger 297 s
        // ahead passes and one 301 s ahead fails.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in delayMs - 5_000..delayMs)
        assertFalse(InstallerService.isRunning())
    }

    @Test
    fun updateDownloadsVerifiesInstallsWithThePermissionsAndReportsSuccess() {
        host.installCarApp(3)
        // The backend offers this file, and the asserts below expect channel stable and version 5
        // from it.
        UpdateBackend.makeCarApk(File(folder.root, "stable-5.apk"), 5)
        // cpi=300 should come back as an alarm 300_000 ms ahead. p lists the runtime permissions
        // the session must grant.
        File(folder.root, "settings.properties").writeText("cpi=300\np=android.permission.CAMERA,android.permission.RECORD_AUDIO\n")
        val results = UpdateBackend(folder.root).use { runOnce(it) }

        val params = Shadow.extract<HostPackageInstaller>(host.app.packageManager.packageInstaller).params.values.single()
        assertEquals(PackageManager.INSTALL_REASON_DEVICE_SETUP, params.installReason)
        assertEquals("com.lanvevel.car", params.appPackageName)
        assertArrayEquals(arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO"), params.legacyGrantedRuntimePermissions)
        assertEquals(5L, host.app.packageManager.getPackageInfo("com.lanvevel.car", 0).longVersionCode)
        assertEquals("stable", storage.getChannel())
        // The downloaded APK must be removed after a successful install.
        assertFalse(File(host.app.filesDir, "download.apk").exists())
        assertEquals(listOf("installSuccess" to "stable"), results.map { it["r"] to it["c"] })
        assertEquals("5", results.single()["vc"])
        assertNextCheckIn(300_000)
    }

    @Test
    fun sessionThatFailsIsReportedAsInstallFailure() {
        // The installed app is signed with another key, so Host refuses the session and version 3
        // stays.
        host.installCarApp(3, "com.lanvevel.car", folder.root.resolve("other-key.p12").path)
        UpdateBackend.makeCarApk(File(folder.root, "stable-5.apk"), 5)
        val results = UpdateBackend(folder.root).use { runOnce(it) }

        assertEquals(listOf("installFailure"), results.map { it["r"] })
        assertEquals(3L, host.app.packageManager.getPackageInfo("com.lanvevel.car", 0).longVersionCode)
        // A failed install must not store a channel.
        assertNull(storage.getChannel())
    }

    @Test
    fun channelChangeUninstallsStopsAndTheUninstallStatusLeadsToTheNextCheck() {
        host.installCarApp(3)
        // The stored channel differs from the offered one, so the app uninstalls rather than
        // installs, and reports nothing.
        storage.put("channel", "beta")
        File(folder.root, "settings.properties").writeText("channel=stable\ncpni=1\n")
        UpdateBackend(folder.root).use { backend ->
            assertEquals(emptyList<Map<String, String>>(), runOnce(backend))
            assertFalse(InstallerService.isRunning())
            // The uninstall status that Host sends after removing the package leads to a
            // StartFromUninstall broadcast.
            assertTrue(shadowOf(host.app).broadcastIntents.any { it.action == "StartFromUninstall" })

            host.deliverAlarm()
            host.runUntilStopped()
            assertEquals(2, backend.requests.count { it.path.startsWith("/check/") })
            // The second check sends vc 0 because the car app is gone.
            assertEquals("0", UpdateBackend.query(backend.requests.last())["vc"])
        }
    }

    @Test
    fun downloadSignatureAndPackageFailuresAreReportedAndFailedChecksAreNotAndAllRetryAfterAMinute() {
        val settings = File(folder.root, "settings.properties").apply { writeText("cpni=0\n") }
        val apk = File(folder.root, "stable-5.apk")
        // Each case breaks one step in the same folder and builds on the one before. A null result
        // means the check itself failed, because cpi is not a number, and nothing is reported.
        // Every case must still retry in a minute.
        val cases = listOf(
            { UpdateBackend.makeCarApk(apk, 5, "com.lanvevel.car", "--unsigned") } to "signatureMismatch",
            { UpdateBackend.makeCarApk(apk, 5, "com.example.other") } to "packageMismatch",
            { apk.delete(); apk.mkdir() } to "downloadFailure",
            { apk.delete(); apk.createNewFile() } to "downloadFailure",
            { settings.appendText("cpi=soon\n") } to null,
        )
        UpdateBackend(folder.root).use { backend ->
            for ((setUp, result) in cases) {
                setUp()
                assertEquals(listOfNotNull(result), runOnce(backend).map { it["r"] })
                assertNextCheckIn(60_000)
            }
        }
        // With the bad settings still in place, a further boot leaves the next check about a
        // minute away.
        host.boot()
        host.runUntilStopped()
        assertNextCheckIn(60_000)
    }

    @Test
    fun hangingSessionIsAbandonedReportedAsTimeoutAndRetriedAfterASecond() {
        UpdateBackend.makeCarApk(File(folder.root, "stable-5.apk"), 5)
        // it=1 keeps the install timeout short, so the stalled session is given up quickly.
        File(folder.root, "settings.properties").writeText("it=1\n")
        host.installsHang = true
        val results = UpdateBackend(folder.root).use { runOnce(it) }

        assertEquals(listOf("installTimeout"), results.map { it["r"] })
        // The hung session must be abandoned, leaving no session behind.
        assertTrue(host.app.packageManager.packageInstaller.allSessions.isEmpty())
        assertNextCheckIn(1_000)
    }

    @Test
    fun sessionThatKeepsProgressingPastTheTimeoutIsNotHung() {
        UpdateBackend.makeCarApk(File(folder.root, "stable-5.apk"), 5)
        // Progress changes restart the monitor's timer, so only the closing 3 s stall counts
        // against this timeout, and the install finishes.
        File(folder.root, "settings.properties").writeText("it=5\n")
        // 6 s of progress, then 3 s without a change before the install ends
        host.installProgress = { ms -> if (ms < 9_000) minOf(ms, 6_000) / 9_000f else null }
        val results = UpdateBackend(folder.root).use { runOnce(it) }

        assertEquals(listOf("installSuccess"), results.map { it["r"] })
    }
}
