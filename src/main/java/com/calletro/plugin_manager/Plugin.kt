/*
 * Holds one plug-in declaration parsed from a JSON object: identifier, type, class to create,
 * startup flag and string configuration.
 */
package com.calletro.plugin_manager

import org.json.JSONObject

/**
 * A plug-in declaration from plugin_configurations.json: who it is, what kind, which class to create
 * and its configuration.
 */
class Plugin(
    val identifier: String,
    val type: Type,
    val className: String?,
    val isRequireStartupExecution: Boolean,
    val configuration: Map<String, String>?
) {
    /**
     * Values are matched against the JSON type case-insensitively.
     */
    enum class Type { GENERAL, ANALYTICS, PLAYER }

    companion object {
        // An unknown type counts as a general plug-in.
        fun fromJson(json: JSONObject) = Plugin(
            json.getString("identifier"),
            Type.values().firstOrNull { it.name.equals(json.optString("type"), true) } ?: Type.GENERAL,
            json.optString("class_name").takeIf { it.isNotEmpty() },
            json.optBoolean("require_startup_execution"),
            json.optJSONObject("configuration")?.let { c -> c.keys().asSequence().associateWith { c.getString(it) } }
        )
    }
}
