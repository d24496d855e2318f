/*
 * Stores event-bus subscriptions and delivers events to them. register adds a Registration.
 * dispatch picks the registrations that match an event's topic, payload type and source, then
 * calls each receiver on its executor or on the publishing thread. Registrations are never
 * removed.
 */
package com.calletro.eventbus

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Receivers by topic. An event reaches a receiver when its payload is of the receiver's payload
 * type and, when the receiver names a source, comes from that source; it is delivered on the
 * receiver's executor, or on the publishing thread without one.
 */
class CallbackRegistry {

    fun interface ICallbackReceiver {
        fun onEvent(event: Event)
    }

    private class Registration(
        val topic: String,
        val receiver: ICallbackReceiver,
        val payloadType: Class<*>,
        val source: String?,
        val executor: Executor?
    )

    /**
     * Copy-on-write, so a registration added during a dispatch never disturbs the list being
     * iterated.
     */
    private val registrations = CopyOnWriteArrayList<Registration>()

    /** [group] only names the subscriber's channel: delivery does not depend on it. */
    @Suppress("UNUSED_PARAMETER")
    fun register(
        topic: String,
        receiver: ICallbackReceiver,
        payloadType: Class<*>,
        source: String?,
        group: String,
        executor: Executor?
    ) {
        /**
         * No duplicate check: a receiver registered twice receives each matching event twice.
         */
        registrations.add(Registration(topic, receiver, payloadType, source, executor))
    }

    /**
     * Matching is a conjunction. The topic must be equal. The payload must be an instance of
     * payloadType, so a null payload reaches no one. A null source accepts any publisher. For
     * example, a Map-typed registration with no source on "PushAnalyticsEvent" gets a HashMap
     * payload published by any source.
     */
    internal fun dispatch(event: Event) {
        // Matches are collected first and then delivered in registration order. Without an
        // executor, an exception thrown by one receiver reaches the publisher and skips the
        // receivers after it.
        registrations.filter {
            it.topic == event.topic && it.payloadType.isInstance(event.payload) &&
                (it.source == null || it.source == event.source)
        }.forEach { registration ->
            registration.executor?.execute { registration.receiver.onEvent(event) }
                ?: registration.receiver.onEvent(event)
        }
    }
}
