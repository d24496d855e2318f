/*
 * Keeps debug feature flags and string values in LocalStorage under the "debug_tools" namespace,
 * together with an in-memory set of registered flag descriptions. Flags are stored as "true" or
 * "false" text, and isFeatureFlagEnabled treats any other value, including no value, as off. On
 * first use of the object, init registers debug.flag.on, debug.flag.off and debug.flag.list with
 * the shared ConsoleCommands registry, so flags can be toggled or listed from console lines.
 */
package com.calletro.debugging

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger

object DebugFeatures {
    private const val TAG = "DebugFeatures"

    const val DebugToolsNamespace = "debug_tools"

    data class FeatureFlag(val id: String, val group: String, val description: String, val initialState: Boolean)

    /**
     * Guarded by its own lock; features hands out a copy, so callers iterate without holding it.
     * FeatureFlag is a data class, so registering an identical flag twice keeps one entry.
     */
    private val featureSet = HashSet<FeatureFlag>()

    @JvmStatic
    val features: Set<FeatureFlag> get() {
        return synchronized(featureSet) {
            featureSet.toSet()
        }
    }

    @JvmStatic
    fun getStringValue(key: String): String? {
        return LocalStorage.get(key, DebugToolsNamespace)
    }

    @JvmStatic
    fun setStringValue(key: String, value: String?) {
        // Null or empty removes the key instead of storing an empty value.
        if (value.isNullOrEmpty()) LocalStorage.remove(key, DebugToolsNamespace)
        else LocalStorage.set(key, value, DebugToolsNamespace)
    }

    @JvmStatic
    fun isFeatureFlagEnabled(featureId: String): Boolean {
        return "true" == LocalStorage.get(featureId, DebugToolsNamespace)
    }

    @JvmStatic
    fun registerFeatureFlag(featureFlag: FeatureFlag) {
        synchronized(featureSet) {
            featureSet.add(featureFlag)
        }

        // Only flags starting enabled write a default, and only when nothing is stored yet, so an
        // earlier stored "false" survives; flags starting disabled rely on a missing value reading
        // as off.
        if (featureFlag.initialState) {
            LocalStorage.get(featureFlag.id, DebugToolsNamespace) ?: run {
                toggleFeatureFlag(featureFlag.id, featureFlag.initialState)
            }
        }
    }

    @JvmStatic
    fun toggleFeatureFlag(featureId: String, enabled: Boolean) {
        LocalStorage.set(featureId, if (enabled) "true" else "false", DebugToolsNamespace)
        APLogger.debug(TAG, "Toggling feature flag '$featureId' to '$enabled'")
    }

    init {
        ConsoleCommands.getRegistry().register(object : ConsoleCommands.ICommandHandler {
            override fun commands(): Set<String> {
                return setOf("debug.flag.on", "debug.flag.off", "debug.flag.list")
            }

            override fun handle(command: String, argument: String?) {
                if ("debug.flag.list" == command) {
                    APLogger.info(TAG, "Registered feature flags:\n${features.joinToString("\n") {
                        "${it.id}: ${isFeatureFlagEnabled(it.id)}. ${it.description}"
                    }}")
                } else {
                    if (!argument.isNullOrEmpty()) {
                        // The trimmed name is written whether or not a flag with that id was
                        // registered.
                        toggleFeatureFlag(argument.trim(), "debug.flag.on" == command)
                    } else {
                        APLogger.error(TAG, "Command $command requires argument: feature flag name. Execute debug.flag.list to list all flags")
                    }
                }
            }
        })
    }
}
