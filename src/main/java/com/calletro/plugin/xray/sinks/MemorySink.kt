/*
 * Keeps a bounded, in-order history of events at or above the set level. Once the history is full,
 * the oldest event is dropped for each new one. events and clear serve the log screen. All access
 * goes through the deque's own lock.
 */
package com.calletro.plugin.xray.sinks

import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel

/**
 * Keeps the latest events at or above [level] in memory: the source of the event log. A null
 * level stops it.
 */
object MemorySink : ISink {
    private const val CAPACITY = 1000

    /**
     * Null disables recording; events already kept stay until clear.
     */
    @Volatile
    var level: LogLevel? = null
    private val events = ArrayDeque<Event>()

    override fun log(event: Event) {
        val threshold = level ?: return
        if (event.level < threshold.level) return
        synchronized(events) {
            events.addLast(event)
            // At 1000 kept events, adding the 1001st drops the oldest, so the size stays at 1000.
            if (events.size > CAPACITY) events.removeFirst()
        }
    }

    /**
     * Returns a snapshot taken under the lock, so the caller can iterate while logging continues.
     */
    fun events(): List<Event> = synchronized(events) { events.toList() }

    fun clear() = synchronized(events) { events.clear() }
}
