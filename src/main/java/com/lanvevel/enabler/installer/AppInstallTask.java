/*
 * Runs one update cycle for the car app. It reads the vehicle identifier, looks up the installed
 * version and asks the server for settings. It then either uninstalls when the server names a
 * different channel, stops when the installed version is already current, or downloads, verifies
 * and installs the newer package. Every early failure ends in service.retry, and both the
 * uninstall and up-to-date paths end in service.reset. Errors after the check has been answered
 * are reported to the server under the same request id the check used.
 */
package com.lanvevel.enabler.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.apksig.ApkVerifier;
import com.lanvevel.enabler.backend.CheckRequest;
import com.lanvevel.enabler.backend.InstallResultReporter;
import com.lanvevel.enabler.backend.InstallerCheckResponse;
import com.lanvevel.enabler.backend.InstallerResult;
import com.lanvevel.enabler.car.CarConnection;
import com.lanvevel.enabler.car.VehicleInfo;
import com.lanvevel.enabler.receivers.StartReceiver;
import com.lanvevel.enabler.utils.exceptions.PackageMismatch;
import com.lanvevel.enabler.utils.exceptions.SignatureMismatch;

import java.io.File;

import signing.InstalledVersion;

final class AppInstallTask implements Runnable {
    final AppInstaller service;

    AppInstallTask(AppInstaller appInstaller) {
        this.service = appInstaller;
    }

    @Override
    public final void run() {
        Context applicationContext = this.service.getApplicationContext();
        CarConnection carConnection = new CarConnection(applicationContext);
        VehicleInfo vehicleInfo;
        // No request can be built without the VIN, so this failure retries with an argument of
        // 1000L instead of the plain retry used by later failures.
        try {
            vehicleInfo = carConnection.getVehicleInfo();
        } catch (Throwable e) {
            Log.e("AppInstaller", String.valueOf(e.getMessage()));
            this.service.retry(1000L);
            return;
        }
        String channel = AppInstaller.getStorage(this.service).getChannel();
        Context context = this.service.getApplicationContext();
        InstalledVersion versionOf;
        try {
            // GET_META_DATA is requested only on Android 13 and later. Older releases pass no
            // flags.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("com.lanvevel.car", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageManager.GET_META_DATA : 0);
            // A version code of 1 or less counts as not installed. For example, code 1 gives
            // installed=false but still sends vc=1 in the check.
            boolean installed = packageInfo.getLongVersionCode() > 1L;
            long longVersionCode = packageInfo.getLongVersionCode();
            versionOf = new InstalledVersion(installed, longVersionCode);
        } catch (Throwable e) {
            // Any lookup failure, such as the package being absent, counts as not installed with
            // the InstalledVersion default version code.
            versionOf = new InstalledVersion(false);
        }
        Log.i("AppInstaller", "Current: installed: " + versionOf.isInstalled() + ", version: " + versionOf.getVersionCode() + " on channel: " + channel);
        CheckRequest checkRequest = new CheckRequest(vehicleInfo.getVin(), versionOf.getVersionCode(), channel, this.service.getContext());
        InstallerCheckResponse fetchInstallSettings;
        try {
            fetchInstallSettings = AppInstaller.fetchInstallSettings(this.service, checkRequest);
        } catch (Throwable e) {
            Log.e("AppInstaller", "Check URL fails : " + e.getMessage());
            this.service.retry();
            return;
        }
        // Seconds become milliseconds as a long, so that storage keeps them: 3600 gives 3,600,000.
        AppInstaller.getStorage(this.service).put("checkInstalledMs", fetchInstallSettings.getCheckPeriodInstalled() * 1000L);
        AppInstaller.getStorage(this.service).put("checkNotInstalledMs", fetchInstallSettings.getCheckPeriodNotInstalled() * 1000L);
        // Uninstalls only when the app counts as installed, a channel is stored, and the server
        // names a different one. A null stored channel never triggers this.
        if (versionOf.isInstalled() && channel != null && !channel.equals(fetchInstallSettings.getChannel())) {
            Log.i("AppInstaller", "Uninstall the current car app");
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending broadcast. The package
            // installer sends the uninstall status to StartReceiver with the StartFromUninstall
            // action.
            Intent action = new Intent(applicationContext, StartReceiver.class).setAction("StartFromUninstall");
            PendingIntent broadcast = PendingIntent.getBroadcast(applicationContext, 1, action, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The foreground service is stopped before the uninstall begins, and the cycle then
            // resets instead of scheduling a check.
            InstallerService.control.setServiceRunning(applicationContext, false);
            IntentSender intentSender = broadcast.getIntentSender();
            this.service.getPackageManager().getPackageInstaller().uninstall("com.lanvevel.car", intentSender);
            this.service.reset();
            return;
        }
        long installedVersionCode = versionOf.getVersionCode();
        Long latestVersionCode = fetchInstallSettings.getLatestVersionCode();
        // Nothing is downloaded when the installed code is equal or higher. Installed 12 against
        // latest 12 stops here, while latest 13 goes on to download.
        if (installedVersionCode >= latestVersionCode.longValue()) {
            Log.i("AppInstaller", "No need to update the car app");
            AppInstaller.scheduleNextCheck(this.service, fetchInstallSettings);
            InstallerService.control.setServiceRunning(applicationContext, false);
            this.service.reset();
            return;
        }
        try {
            String downloadUrl = fetchInstallSettings.getDownloadUrl();
            // The exception is caught by the handler below, so a missing URL is reported as
            // DOWNLOAD_FAILURE.
            if (downloadUrl == null) {
                throw new IllegalStateException("Invalid URL");
            }
            File downloadApk = AppInstaller.downloadApk(this.service, downloadUrl);
            // apksig checks the downloaded APK's own signature blocks. A failed verification is
            // reported as SIGNATURE_MISMATCH.
            if (!new ApkVerifier.Builder(downloadApk).build().verify().isVerified()) {
                throw new SignatureMismatch(null);
            }
            AppInstaller.installPackage(this.service, downloadApk, vehicleInfo.getVin(), checkRequest.getRequestId(), fetchInstallSettings);
        } catch (Throwable e) {
            // PackageMismatch and SignatureMismatch keep their own result codes. Any other error,
            // including network or install errors raised in this block, becomes DOWNLOAD_FAILURE.
            InstallerResult result = e instanceof PackageMismatch ? InstallerResult.PACKAGE_MISMATCH
                    : e instanceof SignatureMismatch ? InstallerResult.SIGNATURE_MISMATCH
                    : InstallerResult.DOWNLOAD_FAILURE;
            // The report uses the server's channel and latest version code rather than the
            // installed ones, so the server sees which target failed.
            new InstallResultReporter(vehicleInfo.getVin(), checkRequest.getRequestId(), fetchInstallSettings.getChannel(), fetchInstallSettings.getLatestVersionCode(), result, this.service.getContext()).send();
            this.service.retry();
        }
    }
}
