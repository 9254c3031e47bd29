/*
 * Finishes an install attempt. On success it stores the new channel. In every case it then deletes
 * the downloaded APK, reports success or failure under the check's request id, schedules the next
 * check and stops the installer service.
 */
package com.lanvevel.enabler.installer;

import com.lanvevel.enabler.backend.InstallResultReporter;
import com.lanvevel.enabler.backend.InstallerCheckResponse;
import com.lanvevel.enabler.backend.InstallerResult;

import java.io.File;

final class PostInstallTask implements Runnable {
    final boolean result;
    final AppInstaller service;
    final InstallerCheckResponse response;
    final File apkFile;
    final String vin;
    final String requestId;

    PostInstallTask(boolean result, AppInstaller appInstaller, InstallerCheckResponse installerCheckResponse, File file, String vin, String requestId) {
        this.result = result;
        this.service = appInstaller;
        this.response = installerCheckResponse;
        this.apkFile = file;
        this.vin = vin;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        if (this.result) {
            // The channel is saved only on success, so after a failed install the next check still
            // sends the old channel.
            AppInstaller.getStorage(this.service).put("channel", this.response.getChannel());
        }
        this.apkFile.delete();
        InstallerResult installerResult = this.result ? InstallerResult.INSTALL_SUCCESS : InstallerResult.INSTALL_FAILURE;
        // The server's latest version code is reported as the version, whatever version actually
        // ended up installed.
        new InstallResultReporter(this.vin, this.requestId, this.response.getChannel(), this.response.getLatestVersionCode(), installerResult, this.service.getContext()).send();
        AppInstaller.scheduleNextCheck(this.service, this.response);
        // This is the last step, so the service stays in the foreground until the report and
        // scheduling are done.
        InstallerService.control.setServiceRunning(this.service.getApplicationContext(), false);
    }
}
