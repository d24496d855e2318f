/*
 * Appends each event at or above the configured level as one line to xray.log in the app's
 * external files folder. A line holds the time in epoch milliseconds, the level name, category,
 * subsystem and message. XRayPlugin sets the level, and null disables writing.
 */
package com.calletro.plugin.xray.sinks

import android.util.Log
import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import java.io.File
import java.io.IOException

/**
 * Appends one line per event at or above [level] to xray.log in the app's external files folder.
 * A null level stops it.
 */
object FileSink : ISink {
    private const val TAG = "FileSink"

    /**
     * Volatile because the level is set from settings on one thread and read by loggers on others.
     */
    @Volatile
    var level: LogLevel? = null

    /**
     * Resolved on each write from the current context.
     */
    val file: File
        get() = File(AppContext.get().getExternalFilesDir(null), "xray.log")

    override fun log(event: Event) {
        val threshold = level ?: return
        // Compares level numbers; an event whose number is lower than the threshold's is dropped.
        if (event.level < threshold.level) return
        // The level name comes from indexing LogLevel.values() with event.level, so event.level
        // must be a valid index into it.
        val line = "${System.currentTimeMillis()} ${LogLevel.values()[event.level]} ${event.category} ${event.subsystem} ${event.message}\n"
        // Writers are serialised so lines from different threads do not interleave in the file.
        synchronized(this) {
            try {
                file.appendText(line)
            } catch (e: IOException) {
                // android.util.Log, so a failing file is not logged back into this sink
                Log.e(TAG, "Failed to write to file", e)
            }
        }
    }
}
