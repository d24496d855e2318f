/*
 * Checks each event below warning level against size limits and reports oversized ones through its
 * own logger. The message length is compared with MESSAGE_SIZE_THRESHOLD. The data and context
 * maps are serialized to JSON and compared with PAYLOAD_SIZE_THRESHOLD. Validation exceptions are
 * only written to logcat, so they never propagate out of log().
 */
package com.calletro.plugin.xray.sinks

import logging.Logger
import android.util.Log
import com.calletro.debugging.DebugFeatures
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.calletro.xray.ui.utility.GsonHolder

internal class ValidationSink : ISink {
    companion object {
        const val TAG = "ValidationSink"
        /**
         * Both limits count characters, not bytes: 16384 for serialized JSON and 2048 for a
         * message.
         */
        const val PAYLOAD_SIZE_THRESHOLD = 16 * 1024
        const val MESSAGE_SIZE_THRESHOLD = 2 * 1024

        /**
         * Read from the feature flag on every access rather than cached.
         */
        val isEnabled
            get() = DebugFeatures.isFeatureFlagEnabled("enable_log_messages_size_validation")

        fun register() {
            DebugFeatures.registerFeatureFlag(
                DebugFeatures.FeatureFlag(
                    "enable_log_messages_size_validation",
                    TAG,
                    "Warn when log messages or data size is larger than recommended thresholds (requires restart)",
                    true
                )
            )
        }
    }

    private val logger = Logger.get(TAG)

    override fun log(event: Event) {
        // skip own reports to avoid recursion
        if (event.subsystem == TAG) return
        if (event.level >= LogLevel.warning.level) return

        try {
            if (event.message.length > MESSAGE_SIZE_THRESHOLD) {
                logger.event(TAG)
                    .message("Event '${event.message}' message size ${event.message.length} is larger than threshold $MESSAGE_SIZE_THRESHOLD and will cause readability issues")
            }
            // data and context are checked separately, so each can produce its own report; a null
            // map is skipped.
            event.data?.let { validateData(it, event, "data") }
            event.context?.let { validateData(it, event, "context") }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to validate event '${event.message}'", e)
        }
    }

    private fun validateData(data: Map<String, Any>, event: Event, propertyName: String) {
        try {
            val serialized = GsonHolder.gson().toJson(data)
            if (serialized.length > PAYLOAD_SIZE_THRESHOLD) {
                logger.event(TAG)
                    .message("Event '${event.message}' $propertyName size ${serialized.length} is larger than threshold $PAYLOAD_SIZE_THRESHOLD and will cause performance issues")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to serialize event property $propertyName '${event.message}' for validation", e)
        }
    }
}
