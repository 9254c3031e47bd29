/*
 * Polls an install session once a second and calls the monitor's onHang handler when the session's
 * progress has not changed for longer than the monitor's timeout. It stops quietly once the
 * session no longer exists. InstallSessionMonitor supplies the context, session id, timeout and
 * handler through its static accessors. The loop sleeps between polls, so it blocks whatever
 * thread runs it.
 */
package com.lanvevel.enabler.installer

import android.content.pm.PackageInstaller
import android.os.SystemClock
import android.util.Log

class MonitorRunnable(
    private val monitor: InstallSessionMonitor
) : () -> Unit {
    override fun invoke() {
        var startTimeMs = SystemClock.elapsedRealtime()


        var progress = 0f
        while (true) {
            val sessionInfo = InstallSessionMonitor.getContext(monitor).getPackageManager().packageInstaller.getSessionInfo(InstallSessionMonitor.getSessionId(monitor))
            // getSessionInfo gives null for a session id that no longer exists, as after a finish
            // or an abandon, which ends the watch without a hang.
            if(sessionInfo == null)
                break

            var elapsedMs = SystemClock.elapsedRealtime() - startTimeMs

            if(progress == sessionInfo.progress && elapsedMs > InstallSessionMonitor.getTimeoutMs(monitor)) {

                Log.e("InstallSessionMonitor", "Install session timeout");
                InstallSessionMonitor.getOnHang(monitor).invoke();
                break;
            }

            if(progress != sessionInfo.progress)
                startTimeMs = SystemClock.elapsedRealtime()
            progress = sessionInfo.progress;
            Thread.sleep(1000);
        }
    }
}
