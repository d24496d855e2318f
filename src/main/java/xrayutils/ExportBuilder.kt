/*
 * Nested insertion-ordered maps are filled from the registered storages and returned as a single
 * tree. Calls can be chained and mixed.
 */
package xrayutils

import com.calletro.storage.api.Storages

/**
 * Collects storage values for an export, nested storage name → namespace → key → value, the shape
 * [StorageImporter] reads back. Several additions merge into one export.
 */
class ExportBuilder {
    /**
     * LinkedHashMaps keep storages, namespaces and keys in the order they were first added.
     */
    private val export = LinkedHashMap<String, MutableMap<String, MutableMap<String, String?>>>()

    fun forStorage(storageName: String): ExportBuilder {
        storage(storageName).namespaces.forEach { addNamespace(it, storageName) }
        return this
    }

    fun addNamespace(namespace: String, storageName: String): ExportBuilder {
        // Items are merged into any already collected for this namespace, later values winning. A
        // namespace the storage returns null for still appears, empty.
        items(namespace, storageName).putAll(storage(storageName).getNamespace(namespace).orEmpty())
        return this
    }

    fun addItem(key: String, namespace: String, storageName: String): ExportBuilder {
        // A key the storage doesn't hold is recorded with a null value. For example, addItem("x",
        // "ns1", "local") gives {local: {ns1: {x: null}}}.
        items(namespace, storageName)[key] = storage(storageName).get(key, namespace)
        return this
    }

    /**
     * Returns the live map rather than a copy, so calls made after build still show in it.
     */
    fun build(): Map<String, Any?> = export

    private fun items(namespace: String, storageName: String) =
        export.getOrPut(storageName) { LinkedHashMap() }.getOrPut(namespace) { LinkedHashMap() }

    /**
     * An unregistered storage name throws NoSuchElementException.
     */
    private fun storage(storageName: String) = Storages.getStorages().getValue(storageName)
}
