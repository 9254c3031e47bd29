/*
 * Checks App's start-up under Robolectric: the low-importance InstallService notification channel
 * it creates, and that the app disables itself when it starts as a non-system user.
 */
package com.lanvevel.enabler

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startCreatesTheChannelAndDisablesTheAppForAnotherUser() {
        val app = RuntimeEnvironment.getApplication() as App
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("InstallService")
        assertEquals("Car app updates", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // As the system user, the app leaves its enabled state at the default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getApplicationEnabledSetting(app.packageName))

        shadowOf(app.getSystemService(UserManager::class.java)!!).setIsSystemUser(false)
        // Robolectric already created the application once, so onCreate is called again by hand to
        // run with the changed user.
        app.onCreate()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getApplicationEnabledSetting(app.packageName))
    }
}
