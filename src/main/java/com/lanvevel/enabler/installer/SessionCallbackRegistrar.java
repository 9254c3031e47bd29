/*
 * Registers the service's session callback with the package installer when run, and skips
 * registration when the service has none yet.
 */
package com.lanvevel.enabler.installer;

import android.content.pm.PackageInstaller;

final class SessionCallbackRegistrar implements Runnable {
    final AppInstaller service;
    final PackageInstaller installer;

    SessionCallbackRegistrar(AppInstaller appInstaller, PackageInstaller packageInstaller) {
        this.service = appInstaller;
        this.installer = packageInstaller;
    }

    @Override
    public final void run() {
        SessionCallbackForwarder sessionCallback = AppInstaller.getSessionCallback(this.service);
        if (sessionCallback != null) {
            // Without a Handler argument, the callbacks are posted to the calling thread's Looper,
            // so this must run on a thread that has one.
            this.installer.registerSessionCallback(sessionCallback);
        }
    }
}
