/*
 * Boots twice. With nothing stored, a check is due and the service is started. After a 600 s
 * not-installed period is stored, the boot sets an alarm for the remaining time and starts
 * nothing.
 */
package com.lanvevel.enabler.receivers

import com.lanvevel.enabler.installer.InstallerService
import com.lanvevel.enabler.storage.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class StartReceiverTest {
    private val host = Host()
    private val app = host.app

    @Test
    fun bootStartsTheServiceWhenACheckIsDueElseSetsAnAlarmForTheRest() {
        host.boot()
        assertEquals(InstallerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        AppStorage(app).put("checkNotInstalledMs", 600_000L)
        // Clears the running flag the first boot left, as a new process would have.
        InstallerService.setRunning(false)
        val before = System.currentTimeMillis()
        host.boot()
        assertNull(shadowOf(app).nextStartedService)
        val alarm = host.alarms.nextScheduledAlarm!!
        // The alarm must fall between 590 s and 600 s after the clock read before the boot.
        assertTrue(alarm.triggerAtTime in before + 590_000..before + 600_000)
        assertEquals(StartReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
