/*
 * Maps namespaced keys onto flat repository keys and publishes KeyChanged or KeyRemoved on every
 * write, whether it comes through set, remove or removeNamespace.
 */
package com.calletro.storage

import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.storage.api.IStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved

/**
 * An [IStorage] over a repository whose keys are "<namespace>/<key>" (namespaces hold no "/").
 * Every change is published on the storage type's event topic.
 */
class KeyValueStorage(private val type: Storages.StorageType, private val repository: SharedPreferencesRepository) : IStorage {

    override fun get(key: String, namespace: String): String? = repository.all()["$namespace/$key"]

    override fun set(key: String, value: String?, namespace: String) {
        // A null value becomes a removal, so it publishes KeyRemoved, not KeyChanged.
        if (value == null) return remove(key, namespace)
        repository.put("$namespace/$key", value)
        publish(KeyChanged(namespace, key, value))
    }

    override fun remove(key: String, namespace: String) {
        repository.remove("$namespace/$key")
        // Published even when the key was absent.
        publish(KeyRemoved(namespace, key))
    }

    override fun removeNamespace(namespace: String) {
        // Each key is removed on its own, giving one KeyRemoved per key; a namespace with no keys
        // does nothing.
        getNamespace(namespace)?.keys?.forEach { remove(it, namespace) }
    }

    override fun getNamespace(namespace: String): Map<String, String?>? =
        repository.all().filterKeys { it.startsWith("$namespace/") }
            .mapKeys { it.key.substringAfter('/') }
            .takeIf { it.isNotEmpty() }

    override val namespaces: Collection<String>
        get() = repository.all().keys.map { it.substringBefore('/') }.toSet()

    private fun publish(payload: Any) {
        EventBus.instance.publish(Event(payload, Storages.topicOf(type), type.id))
    }
}
