/*
 * Loggers carry only a category, and every logger feeds the same process-wide sink list held in
 * the companion. A call to event only stores the subsystem, level and data. Nothing is emitted
 * until message is called, which builds the event and hands it to each sink in turn.
 */
package logging

import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The X-Ray logger: events built with [event] go to every added sink when their message is set.
 * [LogcatSink] is added from the start.
 */
class Logger private constructor(private val category: String) {

    /** Builds one event of [subsystem]; [message] emits it. */
    inner class EventBuilder(
        private val subsystem: String,
        private val level: LogLevel,
        private val data: Map<String, Any>?
    ) {
        /**
         * The outer logger's category is used, so builders from different loggers keep their own
         * categories.
         */
        fun message(text: String) {
            log(Event(category, subsystem, text, level.level, data, null))
        }
    }

    /** Events without an explicit level are notices about the app itself, hence warnings. */
    @JvmOverloads
    fun event(subsystem: String, level: LogLevel = LogLevel.warning, data: Map<String, Any>? = null) =
        EventBuilder(subsystem, level, data)

    companion object {
        // Shared by all Logger instances; a copy-on-write list lets sinks be added or removed
        // while another thread is iterating it.
        private val sinks = CopyOnWriteArrayList<ISink>(listOf(LogcatSink))

        @JvmStatic
        fun get(tag: String) = Logger(tag)

        @JvmStatic
        fun addSink(sink: ISink) {
            // Adding the same sink twice keeps a single entry, so it never receives an event
            // twice.
            sinks.addIfAbsent(sink)
        }

        @JvmStatic
        fun removeSink(sink: ISink) {
            sinks.remove(sink)
        }

        private fun log(event: Event) {
            // Sinks run synchronously on the caller's thread, in the order they were added.
            sinks.forEach { it.log(event) }
        }
    }
}
