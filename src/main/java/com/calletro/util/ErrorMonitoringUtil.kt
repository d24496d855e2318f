/*
 * Wraps the current default uncaught exception handler in CrashLogger, which logs the throwable
 * through APLogger and then passes it on, so the handler that was there before still runs
 * afterwards. The application argument is not used.
 */
package com.calletro.util

import android.app.Application

/** Error monitoring from process start: an uncaught exception is logged as an X-Ray error event before the app dies. */
object ErrorMonitoringUtil {
    private const val TAG = "ErrorMonitoringUtil"

    @JvmStatic
    fun initPlugins(@Suppress("UNUSED_PARAMETER") application: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed once: a second start in the same process keeps the first handler.
        if (previous is CrashLogger) return
        Thread.setDefaultUncaughtExceptionHandler(CrashLogger(previous))
    }

    private class CrashLogger(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, e: Throwable) {
            APLogger.error(TAG, "Uncaught exception in thread ${thread.name}", e)
            // With no previous handler, nothing runs after the log.
            previous?.uncaughtException(thread, e)
        }
    }
}
