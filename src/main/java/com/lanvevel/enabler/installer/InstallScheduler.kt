/*
 * Decides when the next update check should happen and sets an alarm that fires StartReceiver.
 * scheduleIfDue picks the installed or not-installed period from storage, measures how long ago
 * the last check was, and either arms an alarm for the remaining time or records now as the last
 * check time and reports that a check is due.
 */
package com.lanvevel.enabler.installer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import com.lanvevel.enabler.receivers.StartReceiver
import com.lanvevel.enabler.storage.AppStorage

import signing.InstalledVersion

class InstallScheduler(context: Context) : ContextWrapper(context) {
    private val storage: AppStorage = AppStorage(context);

    private val alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager;


    fun scheduleStart(delayMs: Long) {
        var targetTimeMs = System.currentTimeMillis();
        targetTimeMs += delayMs;
        var alarmIntent = Intent(applicationContext, StartReceiver::class.java).setAction("StartFromAlarm");
        // The fixed request code and action make every call produce the same PendingIntent, so
        // each new alarm replaces the previous one.
        var pendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            1,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        );

        // RTC does not wake the device; a deadline passed while asleep fires on the next wake.
        alarmManager.setExact(AlarmManager.RTC, targetTimeMs, pendingIntent)
    }

    fun scheduleIfDue(): Boolean {
        var installedVersion = try{
            val packageInfo: PackageInfo = applicationContext.packageManager
                .getPackageInfo(
                    "com.lanvevel.car",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PackageManager.GET_META_DATA else 0
                )

            // Only a version code above 1 counts as installed; a lookup failure, such as the
            // package being absent, counts as not installed.
            InstalledVersion(packageInfo.longVersionCode > 1L, packageInfo.longVersionCode);
        } catch (exception : Throwable) {
            InstalledVersion(false);
        }

        val checkPeriodKey = if (installedVersion.isInstalled) "checkInstalledMs" else "checkNotInstalledMs";
        val checkPeriodMs = storage.getLong(checkPeriodKey);
        val lastCheckTimeMs = storage.getLastCheckTimeMs();
        var currentTimeMs = System.currentTimeMillis();
        val elapsedSinceLastCheckMs = currentTimeMs - lastCheckTimeMs;
        // Example: with a 60000 ms period and the last check 45000 ms ago, 15000 ms remain, an
        // alarm is set and true is returned.
        val remainingMs = checkPeriodMs - elapsedSinceLastCheckMs;

        // The caller should check now; storing the current time starts the next period from here.
        if(remainingMs <= 0) {
            storage.putLong("lastCheckTimeMs", currentTimeMs);
            return false
        }

        scheduleStart(remainingMs)

        return true
    }
}
