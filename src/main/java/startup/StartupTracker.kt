/*
 * Wraps each report in a Milestone payload and publishes it synchronously, so subscribers can
 * filter by topic, payload type and source.
 */
package startup

import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus

/**
 * The one publisher of startup milestones: each is published on the event bus under
 * `Event.topicFor(Milestone::class.java)` from the source "StartupTracker".
 */
object StartupTracker {
    private const val SOURCE = "StartupTracker"

    /**
     * The timestamp is whatever the caller passes; params may be null.
     */
    class Milestone(val name: String, val timestamp: Long, val params: Map<String, String>?)

    @JvmStatic
    fun report(name: String, params: Map<String, String>?, timestamp: Long) {
        /**
         * Every milestone carries the same source, so a callback registered with the source filter
         * "StartupTracker" receives only these.
         */
        EventBus.instance.publish(
            Event(Milestone(name, timestamp, params), Event.topicFor(Milestone::class.java), SOURCE)
        )
    }
}
