/*
 * A process-wide executor backed by one daemon thread named "background". Every task runs after
 * the ones handed in before it, so a long task delays all the later ones. Because the thread is a
 * daemon, it does not keep the JVM alive.
 */
package com.calletro.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's background executor: one worker thread, so the tasks handed to it run in order and
 * may block (event-bus deliveries, audience reports).
 */
class BackgroundExecutor private constructor() : Executor {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "background").apply { isDaemon = true } }

    override fun execute(command: Runnable) = worker.execute(command)

    companion object {
        private val instance = BackgroundExecutor()

        @JvmStatic
        fun getInstance(): BackgroundExecutor = instance
    }
}
