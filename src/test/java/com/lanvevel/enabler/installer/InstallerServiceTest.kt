/*
 * Checks that the installer service runs in the foreground with the InstallService notification
 * and icon. It also checks that the network Host reports leads to exactly one check, and that no
 * network callback stays registered once the service is destroyed.
 */
package com.lanvevel.enabler.installer

import android.net.ConnectivityManager
import com.lanvevel.enabler.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.UpdateBackend

@RunWith(RobolectricTestRunner::class)
class InstallerServiceTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun runsInTheForegroundChecksWhenANetworkIsAvailableAndUnregistersOnDestroy() {
        UpdateBackend(folder.root).use { backend ->
            val host = Host()
            host.boot()
            host.runUntilStopped()

            // service is the controller Host built when the app asked for the service.
            val notification = shadowOf(host.service!!.get()).lastForegroundNotification
            assertEquals("InstallService", notification.channelId)
            assertEquals(R.drawable.ic_stat_system_update_alt, notification.smallIcon.resId)
            assertTrue(backend.requests.single().path.startsWith("/check/"))
            // Host destroyed the service when the app stopped it, so an empty list means the
            // service unregistered its callback on destroy.
            assertTrue(shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        }
    }
}
