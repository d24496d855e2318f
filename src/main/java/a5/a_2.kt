@file:Suppress("ClassName", "PackageName")

package a5

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's background executor: one worker thread, so the tasks handed to it run in order and
 * may block (event-bus deliveries, audience reports).
 */
class a_2 private constructor() : Executor {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "a5.background").apply { isDaemon = true } }

    override fun execute(command: Runnable) = worker.execute(command)

    fun b(command: Runnable) = execute(command)

    companion object {
        private val instance = a_2()

        @JvmStatic
        fun a(): a_2 = instance
    }
}
