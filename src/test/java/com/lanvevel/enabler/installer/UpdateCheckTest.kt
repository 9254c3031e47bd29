/*
 * Checks the request the app sends to /check/ and how it uses the answer. It covers the query
 * fields, the defaults for fields the backend leaves out, and the alarm and service stop after an
 * up-to-date answer.
 */
package com.lanvevel.enabler.installer

import com.android.apksig.ApkVerifier
import com.lanvevel.enabler.backend.CheckRequest
import com.lanvevel.enabler.storage.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.UpdateBackend
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val folder = TemporaryFolder()
    private val host = Host()

    @Test
    fun checkCarriesVehicleVersionChannelAndFingerprintAndStoresPeriodsInMs() {
        // The returned APK is the one whose signing certificate the expected fingerprint is
        // computed from.
        val apk = host.installCarApp(3)
        AppStorage(host.app).put("channel", "beta")
        // The periods are given in seconds and must be stored in ms: cpi 300 becomes 300_000 and
        // cpni 30 becomes 30_000.
        File(folder.root, "settings.properties").writeText("cpi=300\ncpni=30\n")
        UpdateBackend(folder.root).use { backend ->
            host.boot()
            host.runUntilStopped()

            val check = backend.requests.single()
            // The Robolectric device is not automotive, so the path carries the device JSON.
            assertTrue(URLDecoder.decode(check.rawPath, "utf-8").startsWith("/check/NOT_AUTOMOTIVE {"))
            val query = UpdateBackend.query(check)
            // rid differs on each run, so only its length is fixed.
            assertEquals(43, query["rid"]!!.length)
            val certificate = ApkVerifier.Builder(apk).build().verify().signerCertificates.single()
            // ss is the SHA-1 of the certificate's encoding as colon-separated upper-case hex
            // pairs, such as 0A:1B:….
            val fingerprint = MessageDigest.getInstance("SHA-1").digest(certificate.encoded).joinToString(":") { "%02X".format(it) }
            assertEquals(mapOf("rid" to query["rid"], "rv" to "3", "vc" to "3", "c" to "beta", "ss" to fingerprint), query)
        }
        val storage = AppStorage(host.app)
        assertEquals(300_000L, storage.getLong("checkInstalledMs"))
        assertEquals(30_000L, storage.getLong("checkNotInstalledMs"))
    }

    @Test
    fun absentFieldsTakeTheDefaultsAndAbsentValuesStayOutOfTheRequest() {
        UpdateBackend(folder.root).use { backend ->
            val installer = AppInstaller(host.app)
            // This calls the fetch directly, with no boot. No settings file is written, so the
            // backend leaves every field out.
            val response = AppInstaller.fetchInstallSettings(installer, CheckRequest("WVW1", 0, null, host.app))
            assertEquals(listOf(10, 60, 120), listOf(response.checkPeriodNotInstalled, response.checkPeriodInstalled, response.installTimeout))
            assertNull(response.downloadUrl)
            assertNull(response.grantRuntimePermissions)
            // A version code of 0 is still sent as vc, while the null channel leaves out c and the
            // missing signature leaves out ss.
            assertEquals(setOf("rid", "rv", "vc"), UpdateBackend.query(backend.requests.single()).keys)
        }
    }

    @Test
    fun upToDateSetsTheNextAlarmAtCpiAndStopsTheService() {
        host.installCarApp(5)
        UpdateBackend.makeCarApk(File(folder.root, "stable-5.apk"), 5)
        File(folder.root, "settings.properties").writeText("cpi=300\n")
        UpdateBackend(folder.root).use { backend ->
            host.boot()
            host.runUntilStopped()
            val now = System.currentTimeMillis()

            // Installed version 5 matches the offered version 5, so only the check is made: no
            // download and no result report.
            assertEquals(listOf("check"), backend.requests.map { it.path.split("/")[1] })
            val alarm = host.alarms.nextScheduledAlarm!!
            // The 5 s window allows for the time between setting the alarm and reading the clock.
            assertTrue(alarm.triggerAtTime - now in 295_000..300_000)
            assertFalse(InstallerService.isRunning())
        }
    }
}
