/*
 * Declares the operations every registered storage offers; KeyValueStorage implements them over
 * SharedPreferences.
 */
package com.calletro.storage.api

/** A key-value store whose keys sit in namespaces. */
interface IStorage {
    /** Null when the key is absent. */
    fun get(key: String, namespace: String): String?

    /** A null value removes the key; an empty one is stored. */
    fun set(key: String, value: String?, namespace: String)

    fun remove(key: String, namespace: String)

    /**
     * Removes every key of the namespace; a namespace with no keys is left as it is.
     */
    fun removeNamespace(namespace: String)

    /** The namespace's entries, or null when it holds none. */
    fun getNamespace(namespace: String): Map<String, String?>?

    val namespaces: Collection<String>
}
