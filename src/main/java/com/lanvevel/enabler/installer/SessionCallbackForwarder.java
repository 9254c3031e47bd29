package com.lanvevel.enabler.installer;

import android.content.pm.PackageInstaller;

import org.jetbrains.annotations.NotNull;

/**
 * Passes only session completion on to runOnFinished; the other callbacks are abstract in
 * SessionCallback and are left empty here.
 */
public final class SessionCallbackForwarder extends PackageInstaller.SessionCallback {
    @NotNull
    private final q.c_2 runOnFinished;

    public SessionCallbackForwarder(@NotNull q.c_2 runOnFinished) {
        this.runOnFinished = runOnFinished;
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onBadgingChanged(int sessionId) {
    }

    @Override
    public void onCreated(int sessionId) {
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        this.runOnFinished.c(sessionId, success);
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
    }
}
