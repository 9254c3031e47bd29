/*
 * Sets up the process at startup: it registers a low-importance notification channel with the id
 * "InstallService", disables the whole application package when the process is not running as the
 * system user, and logs the app name with its release version.
 */
package com.lanvevel.enabler

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.UserManager
import android.util.Log

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            "InstallService",
            applicationContext.getString(R.string.installer_service_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        val userManager = getSystemService(UserManager::class.java)
        // A missing UserManager also fails this check, because the result is compared with true,
        // so the package is disabled in that case too.
        if (userManager?.isSystemUser != true) {
            Log.i("App", "Disabling self as not running as User 0")
            // Passing 0 as flags omits DONT_KILL_APP, so the system may stop the app once it is
            // disabled.
            packageManager.setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        }

        Log.i("App", "${getString(R.string.app_name)} ${getString(R.string.release_version)}")
    }
}
