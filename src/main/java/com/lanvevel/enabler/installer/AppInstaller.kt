/*
 * Runs one update cycle for a single package: it asks a backend for install settings, downloads
 * the APK, writes it into a PackageInstaller session and commits it. checkAndInstall queues an
 * AppInstallTask on the background executor, and the companion functions take the installer as an
 * argument so they can reach its private fields. installPackage stores a session callback and a
 * timeout monitor on the instance, and reset unregisters and clears them. When the install
 * finishes, the result goes back onto the background executor as a PostInstallTask, while a
 * stalled install leads to retry, which re-arms the alarm, stops the service and resets.
 */
package com.lanvevel.enabler.installer

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.util.Log

import com.lanvevel.enabler.R
import com.lanvevel.enabler.backend.CheckRequest
import com.lanvevel.enabler.backend.InstallResultReporter
import com.lanvevel.enabler.backend.InstallerCheckResponse
import com.lanvevel.enabler.backend.InstallerResult
import com.lanvevel.enabler.concurrency.NamedExecutor
import com.lanvevel.enabler.storage.AppStorage
import com.lanvevel.enabler.utils.exceptions.PackageMismatch

import json.getIntOrDefault

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

import org.json.JSONObject

class AppInstaller(context: Context) : ContextWrapper(context) {
    val context : Context = context

    /**
     * Every install step runs on this executor, and reset cancels it, so queued work is dropped
     * when the installer retries or the service is destroyed.
     */
    private val backgroundExecutor = NamedExecutor(getString(R.string.service_name))
    private val mainExecutor = context.mainExecutor;

    /**
     * installPackage sets this and reset clears it; both the finish and timeout paths read it to
     * unregister the callback from the PackageInstaller.
     */
    private var sessionCallback : SessionCallbackForwarder? = null
    private var sessionMonitor : InstallSessionMonitor? = null

    private val storage = AppStorage(context)
    private val scheduler = InstallScheduler(applicationContext);

    companion object {
        @JvmStatic fun getStorage(installer: AppInstaller) = installer.storage
        @JvmStatic fun getSessionCallback(installer: AppInstaller) = installer.sessionCallback

        /**
         * Blocks on a network read, so it must run off the main thread; a network or JSON failure
         * propagates to the caller as an exception.
         */
        @JvmStatic fun fetchInstallSettings(installer : AppInstaller, checkRequest : CheckRequest) : InstallerCheckResponse {
            Log.i("AppInstaller", "Call check request...")
            val checkUrl = checkRequest.buildCheckUrl();
            Log.i("AppInstaller", "URL: $checkUrl")

            // Tags this thread's socket traffic so check traffic can be told apart from APK
            // download traffic, which uses another tag.
            TrafficStats.setThreadStatsTag(1);
            val responseStr = String(URL(checkUrl).readBytes());

            var responseJson = JSONObject(responseStr);
            // A missing "p" array leaves the list null, which is passed on as no granted runtime
            // permissions, while an empty array yields an empty list.
            var permissionsArray = responseJson.optJSONArray("p");
            var grantedPermissions : ArrayList<String>? = null;
            if(permissionsArray != null) {
                grantedPermissions = ArrayList<String>();
                val perms = permissionsArray.length();
                if (perms > 0) {
                    var i = 0
                    // The post-increment check visits every index: with 3 entries it adds 0, tests
                    // 0<2, adds 1, tests 1<2, adds 2, then stops at 2<2.
                    do {
                        grantedPermissions.add(permissionsArray.getString(i));
                    } while (i++ < perms - 1);
                }
            }

            // getString throws if "rid", "vc" or "c" is absent, so any of these missing fails the
            // whole check.
            val requestId = responseJson.getString("rid");

            // Both a missing "du" key and the literal text "null" give a null URL.
            val downloadUrl = try {
                var downloadUrlNullable = responseJson.getString("du");

                if (downloadUrlNullable == "null")
                    null
                else
                    downloadUrlNullable
            } catch(e : Throwable) {
                null
            };

            val latestVersionCode = responseJson.getLong("vc");

            val checkPeriodNotInstalledSec = responseJson.getIntOrDefault("cpni");
            val checkPeriodInstalledSec = responseJson.getIntOrDefault("cpi");

            val installTimeoutSec = responseJson.getIntOrDefault("it");

            val channel = responseJson.getString("c");

            // The periods are in seconds; an absent value falls back to 10 s when not installed,
            // 60 s when installed and 120 s for the install timeout.
            val checkPeriodNotInstalled = checkPeriodNotInstalledSec ?: 10;
            val checkPeriodInstalled = checkPeriodInstalledSec ?: 60;
            val installTimeout = installTimeoutSec ?: 2 * 60;


            return InstallerCheckResponse(downloadUrl, latestVersionCode, checkPeriodNotInstalled, checkPeriodInstalled, installTimeout, channel, grantedPermissions)
        }

        @JvmStatic fun downloadApk(installer : AppInstaller, downloadUrl : String) : File {
            Log.i("AppInstaller", "Download APK")

            TrafficStats.setThreadStatsTag(2);
            val inputStream: InputStream = URL(downloadUrl).openStream();
            // Each download overwrites the same file in the app's private files directory.
            var downloadFile = File(installer.filesDir, "download.apk");
            var fileOutputStream = FileOutputStream(downloadFile);
            // Both streams are closed also when the copy fails.
            try { inputStream.copyTo(fileOutputStream) } finally {
                fileOutputStream.close();
                inputStream.close();
            }

            return downloadFile;
        }

        @JvmStatic fun installPackage(installer : AppInstaller, apkFile : File, vin : String, requestId : String, installSettings: InstallerCheckResponse) {
            Log.i("AppInstaller", "Install package for version ${installSettings.latestVersionCode} on channel: ${installSettings.channel}")

            // Returns without installing or reporting when the file is unusable, so the caller
            // gets no callback for this case.
            if (!apkFile.exists() || !apkFile.canRead() || !apkFile.isFile) {
                Log.e("AppInstaller", "APK file does not exist or can't be read");
                return;
            }

            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            params.setInstallReason(PackageManager.INSTALL_REASON_DEVICE_SETUP);

            // Null when the backend sent no permission list.
            val permissionsArray = installSettings.grantRuntimePermissions?.toTypedArray()
            params.setGrantedRuntimePermissions(permissionsArray);

            // The !! throws if the file cannot be parsed as a package archive.
            val packageInfo = installer.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)!!;

            // Any other package name aborts before a session is created.
            if(packageInfo.packageName != "com.lanvevel.car")
                throw PackageMismatch("Invalid application: ${packageInfo.packageName}, expected: com.lanvevel.car");

            params.setAppPackageName(packageInfo.packageName);
            // Keeps the install location declared in the APK manifest.
            params.setInstallLocation(packageInfo.installLocation);

            val packageInstaller = installer.packageManager.packageInstaller;
            val sessionId = packageInstaller.createSession(params);

            // The session id is ignored; only the success flag is forwarded, together with the
            // values captured from this call.
            val sessionCallbackForwarder = SessionCallbackForwarder { _: Int, success: Boolean ->
                onInstallFinished(
                    installer,
                    installSettings,
                    apkFile,
                    vin,
                    requestId,
                    success
                );
                // The callback unregisters itself after handing off the result, so later session
                // events are not reported again.
                installer.sessionCallback?.let { packageInstaller.unregisterSessionCallback(it) };
            };

            installer.sessionCallback = sessionCallbackForwarder;
            // The forwarder is stored on the installer before the registrar is queued on the main
            // executor.
            installer.mainExecutor.execute(SessionCallbackRegistrar(installer, packageInstaller));

            var session = packageInstaller.openSession(sessionId);
            var outputStream = session.openWrite("UpdateInstaller", 0, apkFile.length());

            var inputStream = FileInputStream(apkFile);
            // Copies in 1 MiB chunks into a write stream sized to the whole APK.
            inputStream.copyTo(outputStream, 1024 * 1024);
            inputStream.close()

            // fsync flushes the written bytes to storage before the stream is closed and the
            // session committed.
            session.fsync(outputStream);
            outputStream.close();
            session.close();

            val applicationContext = installer.applicationContext;

            // Seconds to milliseconds: the default 120 gives 120000 ms.
            val timeoutMs = installSettings.installTimeout.toLong() * 1000L;
            // On a stalled install: abandon the session, report the timeout and retry soon. The
            // callback goes first, so that the abandoned session is not also reported as a failure.
            val sessionMonitor = InstallSessionMonitor(applicationContext, sessionId, timeoutMs, {
                installer.sessionCallback?.let { packageInstaller.unregisterSessionCallback(it) };
                val session = installer.packageManager.packageInstaller.openSession(sessionId);
                session.abandon();

                val resultReporter = InstallResultReporter(vin, requestId, installSettings.channel, installSettings.latestVersionCode, InstallerResult.INSTALL_TIMEOUT, installer.context);
                resultReporter.send();
                installer.retry(1000);
            });
            installer.sessionMonitor = sessionMonitor;

            val intent = Intent("com.lanvevel.installer.ACTION_INSTALL_COMMIT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(installer.packageName)
            // Using the session id as request code gives each session its own PendingIntent; a
            // repeated id updates the existing one.
            val intentSender: android.content.IntentSender = android.app.PendingIntent.getBroadcast(
                installer.applicationContext,
                sessionId,/*system chosen id*/
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            ).getIntentSender()
            // The result arrives later, asynchronously, through the broadcast and the registered
            // session callback.
            session.commit(intentSender)
        }

        private fun onInstallFinished(installer: AppInstaller,
                              installSettings: InstallerCheckResponse, apkFile: File?, vin: String?, requestId: String?, success : Boolean) {
            // Moves post-install work onto the background executor instead of the thread that
            // delivered the callback.
            installer.backgroundExecutor.execute(PostInstallTask(
                success,
                installer,
                installSettings,
                apkFile,
                vin,
                requestId
            ));
        }

        @JvmStatic fun scheduleNextCheck(installer : AppInstaller, installSettings: InstallerCheckResponse) {
            // The installed-state period is in seconds, so 60 becomes a 60000 ms alarm delay.
            val delayMs = installSettings.checkPeriodInstalled.toLong() * 1000L;

            installer.scheduler.scheduleStart(delayMs);
        }
    }

    fun checkAndInstall() {
        // Returns immediately; the check and install run on the background executor.
        backgroundExecutor.execute(AppInstallTask(this));
    }

    /**
     * By default the next start is one minute away; the timeout path passes 1000 ms.
     */
    @JvmOverloads fun retry(retryAfterMs: Long = 60000L) {
        scheduler.scheduleStart(retryAfterMs);

        Log.i("AppInstaller", "Retry...");
        // Stops the service after the alarm is set, so the alarm restarts the cycle.
        InstallerService.control.setServiceRunning(applicationContext, false);

        reset();
    }

    /**
     * Undoes what installPackage set up; a second call finds both fields null and only cancels the
     * executor again.
     */
    fun reset() {
        sessionCallback?.let { packageManager.packageInstaller.unregisterSessionCallback(it) };
        sessionCallback = null;
        sessionMonitor?.stop();
        sessionMonitor = null;
        backgroundExecutor.cancel();
    }
}
