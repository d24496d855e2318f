/*
 * Carries one published payload along with the topic it was published on and the name of its
 * source.
 */
package com.calletro.eventbus

/** An envelope on the [EventBus]: a payload published on a topic by a source. */
class Event(val payload: Any?, val topic: String, val source: String) {

    /**
     * Another name for payload.
     */
    val data: Any? get() = payload

    companion object {
        /** The topic of events that carry payloads of [cls]. */
        @JvmStatic
        fun topicFor(cls: Class<*>): String = cls.name
    }
}
