/*
 * Wraps a Runnable as a Kotlin function, so invoking it runs the command once on the caller's
 * thread.
 */
package com.lanvevel.enabler.concurrency

class ExecuteRunnable(
    private val command: Runnable
) : () -> Unit {
    override fun invoke() {
        command.run()
    }
}
