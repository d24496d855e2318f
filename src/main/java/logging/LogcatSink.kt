/*
 * Filters X-Ray events by a mutable threshold and forwards those that pass to the Android log.
 */
package logging

import android.util.Log
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel

/** Writes events at or above [level] to logcat, tagged with their category; a null level is off. */
object LogcatSink : ISink {
    /**
     * Volatile, so a level changed on one thread takes effect on the next log call from any
     * thread.
     */
    @Volatile
    var level: LogLevel? = LogLevel.verbose

    override fun log(event: Event) {
        // When the level is null, every event is dropped before any comparison.
        val threshold = level ?: return
        // Events whose numeric level is below the threshold's are dropped, so the threshold itself
        // passes.
        if (event.level < threshold.level) return
        // Log priorities run VERBOSE(2)..ERROR(6) in the same order as LogLevel.
        Log.println(Log.VERBOSE + event.level, event.category,
            if (event.data.isNullOrEmpty()) event.message else "${event.message} ${event.data}")
    }
}
