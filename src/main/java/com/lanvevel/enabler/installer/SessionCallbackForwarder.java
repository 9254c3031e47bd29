/*
 * Forwards package installer session completion to a callback that takes the session id and a
 * success flag, and ignores every other session event.
 */
package com.lanvevel.enabler.installer;

import android.content.pm.PackageInstaller;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class SessionCallbackForwarder extends PackageInstaller.SessionCallback {
    @NotNull
    private final Function2<Integer, Boolean, Unit> runOnFinished;

    public SessionCallbackForwarder(@NotNull Function2<Integer, Boolean, Unit> runOnFinished) {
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
        // Every session id is passed through unchanged, so any filtering to one session is up to
        // runOnFinished. The int is boxed to Integer for the Kotlin function type.
        this.runOnFinished.invoke(sessionId, success);
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
    }
}
