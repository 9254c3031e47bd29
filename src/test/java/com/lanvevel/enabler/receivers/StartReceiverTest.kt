package com.lanvevel.enabler.receivers

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import com.lanvevel.enabler.installer.InstallerService
import com.lanvevel.enabler.storage.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsTheServiceWhenACheckIsDueElseSetsAnAlarmForTheRest() {
        InstallerService.setRunning(false)
        boot()
        assertEquals(InstallerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        AppStorage(app).put("checkNotInstalledMs", 600_000L)
        InstallerService.setRunning(false)
        val before = System.currentTimeMillis()
        boot()
        assertNull(shadowOf(app).nextStartedService)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime in before + 590_000..before + 600_000)
        assertEquals(StartReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
