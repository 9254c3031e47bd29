/*
 * Runs each submitted job on a new named thread with minimum priority, and remembers the latest
 * thread so cancel can interrupt it. Before starting a job it waits up to one second for the
 * previous thread. Jobs therefore usually run one after another, but they overlap if the previous
 * one takes longer.
 */
package com.lanvevel.enabler.concurrency;

import java.util.concurrent.Executor;

import kotlin.concurrent.ThreadsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NamedExecutor implements Executor {

    @NotNull
    private final String jobName;

    @Nullable
    private Thread thread;

    public NamedExecutor(@NotNull String jobName) {
        this.jobName = jobName;
    }

    /**
     * Only the most recent thread is interrupted. The job stops only if it checks its interrupt
     * flag or is blocked in an interruptible call.
     */
    public final void cancel() {
        try {
            Thread thread = this.thread;
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(@NotNull Runnable command) {
        try {
            Thread previous = this.thread;
            if (previous != null) {
                // Give the previous job up to a second before starting the next one
                previous.join(1000L);
            }
            // The thread is not a daemon. Storing it here replaces the previous reference, so
            // cancel can no longer reach earlier jobs.
            this.thread = ThreadsKt.thread(true, false, null, this.jobName, Thread.MIN_PRIORITY, new ExecuteRunnable(command));
        } catch (Throwable e) {
            // An interrupt during the join reaches the caller as an undeclared
            // InterruptedException.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
