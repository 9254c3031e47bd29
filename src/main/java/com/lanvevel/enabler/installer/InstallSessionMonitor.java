/*
 * Holds a package installer session id, a timeout in milliseconds and a callback, and runs
 * MonitorRunnable on a thread started by the constructor. The static accessors give that runnable
 * the stored values. stop ends the thread.
 */
package com.lanvevel.enabler.installer;

import android.content.Context;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class InstallSessionMonitor {
    @NotNull
    private final Context context;
    private final int sessionId;
    @NotNull
    private final Function0<Unit> onHang;
    @NotNull
    private final Thread thread;
    private final long timeoutMs;

    public InstallSessionMonitor(@NotNull Context context, int sessionId, long timeoutMs, @NotNull Function0<Unit> onHang) {
        this.context = context;
        this.sessionId = sessionId;
        this.timeoutMs = timeoutMs;
        this.onHang = onHang;
        // Started right away with the default thread settings
        this.thread = ThreadsKt.thread(true, false, null, null, -1, new MonitorRunnable(this));
    }

    /**
     * Waits up to one second for the thread to end by itself, then interrupts it either way. If
     * the caller is interrupted while waiting, the exception is rethrown unchecked.
     */
    public final void stop() {
        try {
            this.thread.join(1000L);
            this.thread.interrupt();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final Context getContext(InstallSessionMonitor monitor) {
        return monitor.context;
    }

    public static final Function0<Unit> getOnHang(InstallSessionMonitor monitor) {
        return monitor.onHang;
    }

    public static final int getSessionId(InstallSessionMonitor monitor) {
        return monitor.sessionId;
    }

    public static final long getTimeoutMs(InstallSessionMonitor monitor) {
        return monitor.timeoutMs;
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
