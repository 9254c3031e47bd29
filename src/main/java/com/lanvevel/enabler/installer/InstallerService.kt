/*
 * Keeps the installer alive as a sticky foreground service. onCreate builds the AppInstaller and
 * registers a default-network callback, and onDestroy releases the callback, resets the installer
 * and clears the shared running flag. The companion starts and stops the service and exposes the
 * flag, which onStartCommand sets.
 */
package com.lanvevel.enabler.installer

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder

import com.lanvevel.enabler.R

class InstallerService : Service() {
    internal var installer : AppInstaller? = null;
    private var connectivityManager : ConnectivityManager? = null;

    /**
     * Built with this service, so it can reach the installer field and the connectivity manager.
     */
    private val networkCallback = NetworkChangeCallback(this);


    override fun onCreate() {
        super.onCreate()
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        installer = AppInstaller(applicationContext)
        // Registered after the installer exists, so a network event never finds the installer
        // field unset.
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onDestroy() {
        networkCallback.release()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        connectivityManager = null;
        installer?.reset();
        installer = null;
        running = false;
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var context = applicationContext;
        var notificationBuilderBuilder = Notification.Builder(context, "InstallService")
        var notification = notificationBuilderBuilder
            .setSmallIcon(R.drawable.ic_stat_system_update_alt)
            .build()
        // Promoting to foreground here satisfies the requirement that follows
        // startForegroundService in setServiceRunning.
        startForeground(1, notification)
        running = true;

        // START_STICKY asks the system to recreate the service if it is killed, with a null
        // intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        /**
         * Shared across the process; set when the service starts and cleared in onDestroy or via
         * setRunning.
         */
        private var running : Boolean = false

        @JvmField val control = InstallerServiceController(0)

        // Starts or stops the installer service.
        fun setServiceRunning(context: Context, running: Boolean) {
            val intent = Intent(context, InstallerService::class.java)
            if (running) {
                context.startForegroundService(intent)
            } else {
                context.stopService(intent)
            }
        }

        @JvmStatic fun isRunning() : Boolean {
            return running
        }

        fun getConnectivityManager(service: InstallerService): ConnectivityManager? {
            return service.connectivityManager
        }

        @JvmStatic fun setRunning(running: Boolean) {
            InstallerService.running = running
        }
    }


}
