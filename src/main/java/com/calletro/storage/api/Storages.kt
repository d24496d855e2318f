/*
 * Keeps the storages by type id, under a lock.
 */
package com.calletro.storage.api

/**
 * The registered storages by name, in registration order. Each publishes [events.KeyChanged] and
 * [events.KeyRemoved] on the event-bus topic `StorageEvents/<type id>`.
 */
object Storages {

    @Suppress("EnumEntryName")
    enum class StorageType(val id: String) {
        local("local"),
        session("session")
    }

    private val storages = LinkedHashMap<String, IStorage>()

    @JvmStatic
    fun register(type: StorageType, storage: IStorage) {
        // Registering a type again replaces its storage but keeps its original place in the order.
        synchronized(storages) { storages[type.id] = storage }
    }

    @JvmStatic
    fun getStorages(): Map<String, IStorage> = synchronized(storages) { LinkedHashMap(storages) }

    @JvmStatic
    fun topicOf(type: StorageType) = "StorageEvents/${type.id}"
}
