/*
 * Wraps the local repository in a KeyValueStorage registered with Storages; callers must run init
 * before any get, set or remove.
 */
package com.calletro.storage

import com.calletro.storage.api.Storages

/**
 * The app's persistent store (the `local` storage). Keys without a namespace go to
 * [DEFAULT_NAMESPACE].
 */
object LocalStorage {
    const val DEFAULT_NAMESPACE = "default"

    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: KeyValueStorage

    /** No key of the app is secure yet, so [secure] is not read. */
    @JvmStatic
    fun init(repository: SharedPreferencesRepository, @Suppress("UNUSED_PARAMETER") secure: SecureSharedPreferencesRepository) {
        storage = KeyValueStorage(Storages.StorageType.local, repository)
        Storages.register(Storages.StorageType.local, storage)
    }

    /**
     * JvmOverloads also gives Java callers get(key) and set(key, value), both in the default
     * namespace.
     */
    @JvmStatic
    @JvmOverloads
    fun get(key: String, namespace: String = DEFAULT_NAMESPACE): String? = storage.get(key, namespace)

    @JvmStatic
    @JvmOverloads
    fun set(key: String, value: String, namespace: String = DEFAULT_NAMESPACE) = storage.set(key, value, namespace)

    @JvmStatic
    fun remove(key: String, namespace: String) = storage.remove(key, namespace)
}
