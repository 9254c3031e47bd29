package com.lanvevel.enabler.installer;

import android.content.Context;

import com.lanvevel.enabler.backend.InstallResultReporter;
import com.lanvevel.enabler.backend.InstallerCheckResponse;
import com.lanvevel.enabler.backend.InstallerResult;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;

/**
 * Finishes one install session: saves the channel on success, deletes the APK, reports the
 * outcome, schedules the next check and stops the service.
 */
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
            // The channel is stored only on success, so after a failed install the next check
            // still sends the old channel.
            AppInstaller.getStorage(this.service).put("channel", this.response.getChannel());
        }
        // The APK is deleted whether or not the install succeeded, and the return value is
        // ignored.
        this.apkFile.delete();
        boolean success = this.result;
        // A boolean covers both branches, so the null path below never runs.
        InstallerResult installerResult = success ? InstallerResult.INSTALL_SUCCESS : !success ? InstallerResult.INSTALL_FAILURE : null;
        if (installerResult == null) {
            throw new NoWhenBranchMatchedException();
        }
        new InstallResultReporter(this.vin, this.requestId, this.response.getChannel(), this.response.getLatestVersionCode(), installerResult, this.service.getContext()).send();
        AppInstaller.scheduleNextCheck(this.service, this.response);
        InstallerServiceController controller = InstallerService.control;
        Context applicationContext = this.service.getApplicationContext();
        controller.setServiceRunning(applicationContext, false);
    }
}
