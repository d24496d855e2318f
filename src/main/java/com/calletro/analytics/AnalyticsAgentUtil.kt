/*
 * Forwards each analytics event to every created plug-in of type ANALYTICS that extends
 * BaseAnalyticsAgent. It then shows the event as a toast when debugging asks for it. Events come
 * in two ways: direct calls to log or logEvent, and Map payloads published on the event bus under
 * the PushAnalyticsEvent topic. The single instance subscribes to that topic when it is built.
 * From then on, bus events take the same path as direct calls.
 */
package com.calletro.analytics

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.calletro.eventbus.EventBus
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppContext
import java.util.TreeMap

/**
 * Sends analytics events to every initiated analytics agent, including the push-opened events
 * published as `PushAnalyticsEvent`, and toasts them at [toastLevel] for debugging.
 */
class AnalyticsAgentUtil private constructor() {

    /** Ordered as the X-Ray Tools page lists them (R.array.xray_analytics_toasts_levels). */
    @Suppress("EnumEntryName")
    enum class ToastLevel { none, events, events_with_params }

    /**
     * Volatile because log runs on whichever thread calls it or publishes on the bus, while the
     * level is set elsewhere.
     */
    @Volatile
    var toastLevel = ToastLevel.none

    init {
        // The subscription names Map as its payload type, so the registry delivers only Map
        // payloads and the cast below always holds.
        EventBus.instance.subscribeCallback(PUSH_ANALYTICS_TOPIC, { event ->
            val payload = event.payload as Map<*, *>
            // A missing or non-map eventData gives empty params, which sends the event through the
            // agents' no-params overload.
            val params = (payload["eventData"] as? Map<*, *>).orEmpty()
            // Keys and values go through string templates, so a null value or a missing eventName
            // becomes the text "null".
            log(payload["eventName"].toString(), params.entries.associate { "${it.key}" to "${it.value}" })
        }, Map::class.java)
    }

    fun log(eventName: String, params: Map<String, String>) {
        // Any plug-in whose instance is not a BaseAnalyticsAgent is skipped without notice.
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.ANALYTICS)
            .mapNotNull { it.instance as? BaseAnalyticsAgent }
            .forEach { if (params.isEmpty()) it.logEvent(eventName) else it.logEvent(eventName, TreeMap(params)) }

        // With none, the method returns here, after the agents have already received the event.
        val text = when (toastLevel) {
            ToastLevel.none -> return
            ToastLevel.events -> eventName
            ToastLevel.events_with_params -> "$eventName $params"
        }
        // Posted to the main looper because log may run on a background thread and a Toast needs a
        // looper thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        private const val PUSH_ANALYTICS_TOPIC = "PushAnalyticsEvent"

        private val instance = AnalyticsAgentUtil()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun logEvent(eventName: String) = instance.log(eventName, emptyMap())
    }
}
