/*
 * A network callback that runs the installer's checkAndInstall each time a network becomes
 * available.
 */
package com.lanvevel.enabler.installer

import android.net.ConnectivityManager
import android.net.Network

// Starts the update check when a network is available, until release().
class NetworkChangeCallback(private var service: InstallerService?) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service?.installer?.checkAndInstall()
    }

    /**
     * Later onAvailable calls then do nothing, and this callback stops holding the service.
     */
    fun release() {
        service = null
    }
}
