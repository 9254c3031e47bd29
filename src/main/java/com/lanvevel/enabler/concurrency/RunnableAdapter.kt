package com.lanvevel.enabler.concurrency

class RunnableAdapter(
    private val command: Runnable
) : () -> Unit {
    override fun invoke() {
        command.run()
    }
}
