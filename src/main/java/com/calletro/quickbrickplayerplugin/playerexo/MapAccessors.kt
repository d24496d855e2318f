/*
 * Reads a nested map or a string out of a map with unknown value types, for Kotlin and Java
 * callers.
 */
package com.calletro.quickbrickplayerplugin.playerexo

/**
 * Returns null when the key is missing or the value is not a Map. The key and value types are not
 * checked.
 */
internal fun <V> Map<String, V>.getMap(key: String): Map<String, Any?>? {
  @Suppress("UNCHECKED_CAST")
  return this[key] as? Map<String, Any?>
}

internal fun <V> Map<String, V>.getString(key: String): String? {
  @Suppress("UNCHECKED_CAST")
  return this[key] as? String
}

/**
 * Renamed for the JVM so it does not clash with the extension function of the same signature.
 */
@JvmName("getMapOf")
internal fun getMap(map: Map<String, *>, key: String) = map.getMap(key)

@JvmName("getStringOf")
internal fun getString(map: Map<String, *>, key: String) = map.getString(key)
