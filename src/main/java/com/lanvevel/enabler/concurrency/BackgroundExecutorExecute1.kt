package com.lanvevel.enabler.concurrency

class BackgroundExecutorExecute1(
    private val command: Runnable
) : () -> Unit {
    override fun invoke() {
        command.run()
    }
}
