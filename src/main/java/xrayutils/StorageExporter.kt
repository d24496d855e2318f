/*
 * Folds all registered storage names into a single export builder and returns its top level as a
 * list of pairs.
 */
package xrayutils

import com.calletro.storage.api.Storages

/**
 * Exports every registered storage, one (storage name, namespaces) pair per storage.
 */
class StorageExporter {
    /**
     * Pairs follow the registry's key order, for example [(local, {...}), (session, {...})].
     */
    fun collect(): List<Pair<String, Any?>> =
        Storages.getStorages().keys
            .fold(ExportBuilder()) { builder, storageName -> builder.forStorage(storageName) }
            .build()
            .toList()
}
