/*
 * Thin entry points that stamp milestones and forward them to the startup publisher, plus a way to
 * rotate the session id.
 */
package milestones

import com.calletro.session.SessionStorage
import startup.StartupTracker
import java.util.UUID

/** Logs milestones through [StartupTracker] and starts new UI sessions. */
object MilestoneTracker {

    @JvmStatic
    fun logMilestone(name: String, attributes: Map<String, String>, timestamp: Long) =
        StartupTracker.report(name, attributes, timestamp)

    /**
     * The timestamp is wall-clock milliseconds taken at the moment of the call.
     */
    @JvmStatic
    fun onMilestone(name: String, attributes: Map<String, String>) =
        logMilestone(name, attributes, System.currentTimeMillis())

    /** A new session is a new session_id in the session storage. */
    @JvmStatic
    fun startNewSession() {
        // The new random UUID replaces whatever id the session storage held before.
        SessionStorage.set("session_id", UUID.randomUUID().toString())
    }
}
