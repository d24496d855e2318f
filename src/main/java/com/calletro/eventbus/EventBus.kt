/*
 * Provides one process-wide bus around a CallbackRegistry. publish delivers synchronously through
 * the registry, and subscribeCallback adds an unfiltered, executor-less receiver.
 */
package com.calletro.eventbus

/** The app's in-process topic bus; one instance, reached under all its accessor names. */
class EventBus {
    private val callbacks = CallbackRegistry()

    /**
     * Returns only after every receiver without an executor has run.
     */
    fun publish(event: Event) {
        callbacks.dispatch(event)
    }

    fun subscribeCallback(topic: String, callback: (Event) -> Unit, payloadType: Class<*>) {
        // The receiver gets no source filter and no executor, so it runs on the publishing thread
        // for any publisher; the topic is passed as the group.
        callbacks.register(topic, CallbackRegistry.ICallbackReceiver(callback), payloadType, null, topic, null)
    }

    companion object {
        @JvmStatic
        val instance = EventBus()

        @JvmStatic
        fun getDefault() = instance

        /**
         * callbackRegistry and objectRegistry return the same registry object.
         */
        @JvmStatic
        fun callbackRegistry() = instance.callbacks

        /** Object subscribers (`eventbus.subscribeObject`) are kept with the callbacks. */
        @JvmStatic
        fun objectRegistry() = instance.callbacks
    }
}
