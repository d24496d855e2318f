/*
 * Forwards analytics events to the React Native JavaScript layer after the base agent has logged
 * them. While enabled, each logEvent overload first runs the base class logging and then emits a
 * device event named "analytics:<pluginId>:logEvent" whose payload holds the event name and its
 * parameters. reactContext is a shared static that is assigned outside this class, and while it is
 * null nothing is sent to JavaScript. setPluginModel re-enables the agent and sets the id used in
 * the event name; disable stops both base logging and emission.
 */
package com.calletro.analytics.react

import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.TreeMap

class ReactAnalyticsAgent : BaseAnalyticsAgent(), GenericPluginI, DelayedPlugin {
    /**
     * Stays null until setPluginModel runs, so an event emitted before then carries "null" in its
     * name.
     */
    private var pluginId: String? = null
    private var enabled = true

    companion object {
        private const val TAG = "ReactAnalyticsAgent"

        @JvmStatic
        var reactContext: ReactApplicationContext? = null
    }

    override fun setPluginModel(plugin: Plugin) {
        enabled = true
        pluginId = plugin.identifier
        APLogger.debug(TAG, "Initialized native proxy for plugin $pluginId")
    }

    override fun logEvent(eventName: String) {
        if (!enabled) return

        super.logEvent(eventName)

        sendEventToRN(eventName, null);
    }

    override fun logEvent(
        eventName: String,
        params: TreeMap<String, String>
    ) {
        if (!enabled) return

        super.logEvent(eventName, params)

        sendEventToRN(eventName, params);
    }

    override fun disable(): Boolean {
        enabled = false
        APLogger.debug(TAG, "Native proxy for plugin $pluginId was disabled")
        return true
    }

    /**
     * Parameters are null for the name-only overload, so "data" is null in the emitted payload;
     * the Kotlin map is converted with ContainersUtil.toRN before emitting.
     */
    private fun sendEventToRN(eventName: String, parameters: TreeMap<String, String>?) {
        reactContext?.let {
            val root = mapOf(
                "event" to eventName,
                "data" to parameters
            )
            val args = ContainersUtil.toRN(root)
            val event = it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            event.emit("analytics:$pluginId:logEvent", args)
        }
    }
}
