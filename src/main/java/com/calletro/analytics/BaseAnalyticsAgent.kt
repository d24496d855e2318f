/*
 * Writes each analytics event to APLogger at debug level, tagged with the runtime class's simple
 * name so subclasses can be told apart; subclasses override either overload to send the event on.
 */
package com.calletro.analytics

import com.calletro.util.APLogger
import java.util.TreeMap

/** The base of analytics agents: logs each event it is given; agents add their destination. */
open class BaseAnalyticsAgent {

    open fun logEvent(eventName: String) {
        APLogger.debug(javaClass.simpleName, "Event $eventName")
    }

    /**
     * The parameters arrive as a TreeMap, so they are logged in key order.
     */
    open fun logEvent(eventName: String, params: TreeMap<String, String>) {
        APLogger.debug(javaClass.simpleName, "Event $eventName", params)
    }
}
