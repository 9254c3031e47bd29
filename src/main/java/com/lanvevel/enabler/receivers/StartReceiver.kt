/*
 * A broadcast entry point that asks InstallScheduler whether to start the installer service now or
 * to wait.
 */
package com.lanvevel.enabler.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lanvevel.enabler.installer.InstallScheduler
import com.lanvevel.enabler.installer.InstallerService

// The app's start on boot, "StartFromAlarm" and "StartFromUninstall": starts the installer service
// when a check is due; otherwise the alarm that scheduleIfDue set brings it back.
class StartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A true result means the check is not yet due and scheduleIfDue has set an alarm. Only
        // false starts the service.
        if (!InstallScheduler(context).scheduleIfDue()) {
            InstallerService.control.setServiceRunning(context, true)
        }
    }
}
