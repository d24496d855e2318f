/*
 * Wraps one private SharedPreferences file, local_storage by default.
 */
package com.calletro.storage

import android.content.Context

/** A SharedPreferences file holding string entries: the persistent backend of the storages. */
open class SharedPreferencesRepository @JvmOverloads constructor(context: Context, name: String = "local_storage") {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun all(): Map<String, String> =
        preferences.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    /**
     * apply() updates memory at once and writes to disk later, so a following all() already sees
     * the value.
     */
    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun clear() = preferences.edit().clear().apply()
}
