/*
 * Routes every level through log, which drops null data values and sends one event per call to the
 * logging.Logger for the tag, with APLogger as the subsystem. error folds an optional throwable
 * into the data as stack trace text under "exception", so the data holds only plain values.
 */
package com.calletro.util

import android.util.Log
import com.calletro.xray.core.LogLevel
import logging.Logger

/**
 * The app's logger. Every call becomes an X-Ray event (category = tag, with its data map) that
 * reaches all sinks, logcat among them. [getLogger] gives the same logger as an instance.
 */
object APLogger {
    private const val SUBSYSTEM = "APLogger"

    @JvmStatic
    fun getLogger(): APLogger = this

    @JvmStatic
    fun verbose(tag: String, msg: String) = log(LogLevel.verbose, tag, msg, null)

    @JvmStatic
    @JvmOverloads
    fun debug(tag: String, msg: String, data: Map<String, *>? = null) = log(LogLevel.debug, tag, msg, data)

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, msg: String, data: Map<String, *>? = null) = log(LogLevel.info, tag, msg, data)

    @JvmStatic
    fun warn(tag: String, msg: String) = log(LogLevel.warning, tag, msg, null)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, msg: String, t: Throwable? = null, data: Map<String, *>? = null) {
        // Worked cases: with t set and data null the map holds only "exception", and with t null
        // the data passes through unchanged, even when it is null. If the caller's data already
        // has an "exception" key, the trace replaces it, because the right side of + wins.
        val all = if (t == null) data else (data ?: emptyMap<String, Any?>()) + ("exception" to Log.getStackTraceString(t))
        log(LogLevel.error, tag, msg, all)
    }

    private fun log(level: LogLevel, tag: String, msg: String, data: Map<String, *>?) {
        // Events carry no null values (their data must serialize as it is).
        @Suppress("UNCHECKED_CAST")
        val values = data?.filterValues { it != null } as Map<String, Any>?
        Logger.get(tag).event(SUBSYSTEM, level, values).message(msg)
    }
}
