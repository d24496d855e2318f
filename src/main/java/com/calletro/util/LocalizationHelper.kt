/*
 * Turns the default_theme plug-in's localizations JSON into a Localization of string values.
 * fromPlugin tries the current language first, then each of AppData's available localizations in
 * order, and finally falls back to an empty table.
 */
package com.calletro.util

import com.calletro.plugin_manager.Plugin
import org.json.JSONObject
import java.util.Locale

/** Builds the app localization from the default_theme plug-in. */
object LocalizationHelper {

    /** One language's strings by key. */
    class Localization(val values: Map<String, String>) {
        /**
         * The default is returned when the key is absent, so a non-null default always gives a
         * non-null result.
         */
        fun get(key: String, default: String): String? = values[key] ?: default
    }

    /**
     * The plug-in's `localizations` entry is a JSON object of language → {key: text}. The current
     * language is taken, else the first of the available localizations it has.
     */
    @JvmStatic
    fun fromPlugin(plugin: Plugin): Localization {
        // A missing configuration or localizations entry yields an empty object; malformed JSON
        // there throws a JSONException to the caller.
        val all = plugin.configuration?.get("localizations")?.let { JSONObject(it) } ?: JSONObject()
        val table = all.optJSONObject(Locale.getDefault().language)
            ?: AppData.getAvailableLocalizations().firstNotNullOfOrNull { all.optJSONObject(it) }
            ?: JSONObject()
        // Example: with language en, {"en":{"ok":"OK"}} gives a map from ok to OK.
        return Localization(table.keys().asSequence().associateWith { table.getString(it) })
    }
}
