package com.calletro.plugin.xray.storages.views

/**
 * API Bridge interface
 */
interface IImportExport  {

    /**
     * Receives a builder rather than a map, so the export data is only built if the implementation
     * invokes it.
     */
    fun askExport(exporter: () -> Map<String, Any?>)
}
