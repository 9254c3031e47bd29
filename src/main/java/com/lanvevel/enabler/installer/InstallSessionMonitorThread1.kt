package com.lanvevel.enabler.installer

import android.content.pm.PackageInstaller
import android.os.SystemClock
import android.util.Log

class InstallSessionMonitorThread1(
    private val monitor: InstallSessionMonitor
) : () -> Unit {
    override fun invoke() {
        var startTimeMs = SystemClock.elapsedRealtime()
        var logMessage = "Starting with timeout: ${monitor.timeoutMs} ms"


        var progress = 0f
        while (true) {
            val sessionInfo = monitor.context.getPackageManager().packageInstaller.getSessionInfo(monitor.hangLimit)
            if(sessionInfo == null)
                break

            var elapsedMs = SystemClock.elapsedRealtime() - startTimeMs

            logMessage = "Session ${sessionInfo.sessionId}: active: ${sessionInfo.isActive}, progress: ${sessionInfo.progress}, elapsedMs: $elapsedMs "
            if(progress == sessionInfo.progress && elapsedMs > monitor.timeoutMs) {

                Log.e("InstallSessionMonitor", "Install session timeout");
                monitor.onHang.invoke();
                break;
            }

            progress = sessionInfo.progress;
            Thread.sleep(1000);
        }
    }
}
