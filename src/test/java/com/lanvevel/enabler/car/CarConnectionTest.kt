/*
 * Boots the app against a local backend and reads the vehicle id it puts in the check path. That
 * id is the car service's VIN on an automotive device, or the device JSON prefixed with
 * NOT_AUTOMOTIVE or NO_VIN otherwise.
 */
package com.lanvevel.enabler.car

import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class CarConnectionTest {
    @get:Rule val folder = TemporaryFolder()
    private val host = Host()

    /**
     * Each call boots once and runs Host until the service stops. single() requires exactly one
     * request, the check.
     */
    private fun checkedVin(): String = UpdateBackend(folder.root).use { backend ->
        host.boot()
        host.runUntilStopped()
        URLDecoder.decode(backend.requests.single().rawPath.removePrefix("/check/"), "utf-8")
    }

    @Test
    fun theCheckCarriesTheVinFromTheCarService() {
        host.automotive("WVWZZZ1JZXW000001")
        assertEquals("WVWZZZ1JZXW000001", checkedVin())
    }

    @Test
    fun anotherDeviceOrABlankVinGiveTheDeviceJsonAndASilentCarServiceARetryAfterASecond() {
        // cpni=0 gives a zero not-installed period, so every later boot in this test finds a check
        // due and starts the service again.
        File(folder.root, "settings.properties").writeText("cpni=0\n")
        assertTrue(checkedVin().startsWith("NOT_AUTOMOTIVE {\"brand\":"))
        host.automotive(" ")
        // A VIN of only blanks counts as no VIN, so the device JSON is sent with the NO_VIN
        // prefix.
        assertTrue(checkedVin().startsWith("NO_VIN {\"brand\":"))

        // With no VIN, the car service never answers, so no check reaches the backend.
        host.automotive(null)
        UpdateBackend(folder.root).use { backend ->
            host.boot()
            host.runUntilStopped()
            assertTrue(backend.requests.isEmpty())
        }
        val alarm = host.alarms.nextScheduledAlarm!!
        // The retry alarm must fall within a second of now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..1_000)
    }
}
