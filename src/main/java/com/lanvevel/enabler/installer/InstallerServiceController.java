/*
 * Starts or stops InstallerService as a foreground service and records the new state in
 * InstallerService. It does nothing when the requested state already matches
 * InstallerService.isRunning.
 */
package com.lanvevel.enabler.installer;

import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;

public final class InstallerServiceController {
    public InstallerServiceController(int mask) {
    }

    private final Intent createServiceIntent(Context context) {
        return new Intent(context, InstallerService.class);
    }

    public void setServiceRunning(@NotNull Context context, boolean running) {
        // Repeated calls with the same value are no-ops, so callers can request a stop on every
        // exit path.
        if (running == InstallerService.isRunning()) {
            return;
        }
        Intent createServiceIntent = createServiceIntent(context);
        if (running) {
            context.startForegroundService(createServiceIntent);
        } else {
            context.stopService(createServiceIntent);
        }
        // The flag changes only after the start or stop call returns, so a call that throws leaves
        // the recorded state unchanged.
        InstallerService.setRunning(running);
    }
}
