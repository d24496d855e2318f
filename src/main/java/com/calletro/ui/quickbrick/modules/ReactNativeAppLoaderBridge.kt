/*
 * Serves app configuration JSON files to the React Native side and switches the active layout.
 * getFile maps a string key to a RequestedFileType and answers some types locally. The rest go to
 * fetchByType, which builds a URL from the active layout id, and then to fetchFile, which reads it
 * through LoaderCache. switchLayout loads the new layout's files in parallel on the IO dispatcher,
 * and only after all succeed records the new id in SessionStorage. Later fetches then use the new
 * id, because getActiveLayoutId reads that same session key first.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ReactNativeAppLoaderBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        private const val NAME = "AppLoaderBridge"
        private const val TAG = "AppLoaderBridge"

        /**
         * These strings are what JavaScript passes as the type argument of getFile and must match
         * exactly.
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PRESETS_MAPPING_TYPE = "presetsMapping"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"
        const val KEY_STYLES_TYPE = "styles"
    }

    /**
     * Each entry carries the JavaScript key it is requested by, so adding a type means adding a
     * key constant and handling it in getFile and fetchByType.
     */
    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PresetsMapping(KEY_PRESETS_MAPPING_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),
        Styles(KEY_STYLES_TYPE);

        companion object {
            /**
             * Linear, case-sensitive scan over all entries; an unknown key such as "Layout"
             * instead of "layout" yields null, which getFile rejects.
             */
            fun fromKeyToType(key: String): RequestedFileType? {
                for (type in values()) {
                    if (type.key == key) return type
                }
                return null
            }
        }
    }

    /**
     * Turns a type into a URL plus cache key and hands both to fetchFile. PluginConfigurations and
     * Styles fall into the else branch and reject, but getFile answers those itself before calling
     * here.
     */
    private fun fetchByType(type: RequestedFileType, promise: Promise) {
        // cache key used for offline lookups; when null the url itself is the key
        var cacheKey: String? = null
        val url = when (type) {
            RequestedFileType.Layout -> {
                // Layout, CellStyles and PresetsMapping share fixed cache keys across layouts, so
                // the offline cache holds whichever layout was fetched last.
                cacheKey = AppDataLoader.CACHE_KEY_LAYOUT
                AppDataLoader.getLayoutJsonUrl(getActiveLayoutId())
            }
            RequestedFileType.CellStyles -> {
                cacheKey = AppDataLoader.CACHE_KEY_CELL_STYLES
                APAppMetaData.buildCellStylesUrl(getActiveLayoutId())
            }
            RequestedFileType.PresetsMapping -> {
                cacheKey = AppDataLoader.CACHE_KEY_PRESETS_MAPPING
                val cached = LoaderCache.default.getCached(cacheKey)
                // A cached entry with the dummy etag marks a layout that has no presets mapping,
                // so its stored value is returned with no network request.
                if (cached != null && AppDataLoader.DUMMY_ETAG == cached.etag) {
                    APLogger.debug(TAG, "Dummy preset mapping found, layout does not have one, returning empty value")
                    promise.resolve(cached.value)
                    return
                }
                APAppMetaData.buildPresetsMappingUrl(getActiveLayoutId())
            }
            // PipesEndpoint and RemoteConfiguration leave cacheKey null, so their URL doubles as
            // the cache key.
            RequestedFileType.PipesEndpoint -> APAppMetaData.buildPipesEndpointUrl("endpoints.json")
            RequestedFileType.RemoteConfiguration -> DataLoader.remoteConfigurationUrl
            else -> {
                val message = "requested type $type should not be fetched after launch"
                APLogger.error(TAG, message)
                promise.reject(TAG, message)
                return
            }
        }
        // For example, a RemoteConfiguration request is cached and looked up offline under its own
        // URL string.
        fetchFile(url!!, promise, cacheKey ?: url)
    }

    private fun fetchFile(url: String, promise: Promise, key: String) {
        // Offline, only the cache is consulted and the promise settles synchronously on the
        // calling thread.
        if (!APConnectivity.isConnected(reactApplicationContext)) {
            val cachedFile = LoaderCache.default.getCached(key)
            if (cachedFile == null) {
                APLogger.error(TAG, "No cached file found for $key and no internet connection")
                promise.reject(TAG, "No cached file found for $key and no internet connection")
            } else {
                APLogger.debug(TAG, "Returning cached file for $key")
                promise.resolve(cachedFile.value)
            }
            return
        }

        // Online, the file is always fetched; an empty value counts as failure, and any exception
        // from the fetch is caught and turned into a rejection.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                coroutineScope {
                    val requestedFile = LoaderCache.default.fetch(url, key)
                    if(requestedFile.value.isEmpty()) {
                        val message = "not possible to get requested file for url $url"
                        APLogger.error(TAG, message)
                        promise.reject(TAG, message)
                    }  else promise.resolve(requestedFile.value)
                }
            } catch (e: Exception) {
                val message = "Failed to get requested file for url $url"
                APLogger.error(TAG, message, e)
                promise.reject(TAG, message, e)
            }
        }
    }

    /**
     * Resolves true when the layout, its cell styles and, where needed, its presets mapping all
     * load; otherwise it rejects and the session ids stay unchanged.
     */
    private fun fetchNewLayoutFiles(newLayoutId: String, promise: Promise) {
        APLogger.info(TAG, "Layout switch requested: $newLayoutId")
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Shared by both async blocks and only ever set to true, so a failure in either
                // block marks the whole switch as failed.
                var error = false
                coroutineScope {
                    val layoutDeferred = async {
                        val layoutJson = AppDataLoader.loadLayoutJson(newLayoutId)
                        if (layoutJson.isEmpty()) {
                            error = true
                            APLogger.error(TAG, "Failed to load switched layout.json")
                        } else if (AppDataLoader.hasSuperComponent(JSONObject(layoutJson))) {
                            APLogger.debug(TAG, "Layout has super component, loading presets mapping")
                            val presetsMapping = AppDataLoader.loadPresetsMappingJson(newLayoutId)
                            if(presetsMapping.isNullOrEmpty()) {
                                error = true
                                APLogger.error(TAG, "Failed to load switched presets_mapping.json")
                            }
                        }
                    }
                    val cellStylesDeferred = async {
                        val cellStylesJson = AppDataLoader.loadCellStylesJson(newLayoutId)
                        if (cellStylesJson.isEmpty()) {
                            error = true
                            APLogger.error(TAG, "Failed to load switched cell_styles.json")
                        }
                    }
                    // Both loads must finish before the flag is read; an exception in one cancels
                    // the other and propagates to the catch below.
                    awaitAll(layoutDeferred, cellStylesDeferred)
                }
                if (!error) {
                    // Both keys get the same id; active_layout_id is what getActiveLayoutId reads
                    // first on later getFile calls.
                    SessionStorage.set("rivers_configuration_id", newLayoutId)
                    SessionStorage.set("active_layout_id", newLayoutId)
                    APLogger.info(TAG, "Switched layout to $newLayoutId")
                    promise.resolve(true)
                } else promise.reject(TAG, "Failed to get switched layout files for layoutId $newLayoutId")
            } catch (e: Exception) {
                val message = "Failed to get switched layout files for layoutId $newLayoutId"
                APLogger.error(TAG, message, e)
                promise.reject(TAG, message, e)
            }
        }
    }

    /**
     * Lookup order is the session active id, then the local default, then the
     * riversConfigurationId property; an empty id counts as missing. The session lookup already
     * falls back to the default, so a missing default is read and logged twice.
     */
    private fun getActiveLayoutId(): String? {
        // Example: a session value of "" is returned as is by the session lookup, so the local
        // default "abc" is tried next and returned.
        var layoutId: String? = getCurrentLayoutIdFromStorage()
        if (layoutId.isNullOrEmpty()) {
            layoutId = getDefaultLayoutIdFromStorage()
            if (layoutId.isNullOrEmpty()) layoutId = AppData.getProperty("riversConfigurationId")
        }
        return layoutId
    }

    private fun getCurrentLayoutIdFromStorage(): String? {
        // The Elvis operator only covers null, so an empty session value is returned unchanged.
        return SessionStorage.get("active_layout_id") ?: getDefaultLayoutIdFromStorage()
    }

    private fun getDefaultLayoutIdFromStorage(): String? {
        val layoutId = LocalStorage.get("default_layout_id")
        // An empty value is logged but still returned; getActiveLayoutId falls back on it as on null.
        if (layoutId.isNullOrEmpty()) APLogger.error(TAG, "default_layout_id key is not in local storage, please update app in Zapp")
        return layoutId
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) {
        // May resolve null when neither session nor local storage holds an id.
        promise.resolve(getCurrentLayoutIdFromStorage())
    }

    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) {
        promise.resolve(getDefaultLayoutIdFromStorage())
    }

    @ReactMethod
    fun switchLayout(layoutId: String, options: ReadableMap? = null, promise: Promise) {
        fetchNewLayoutFiles(layoutId, promise)
    }

    @ReactMethod
    fun getFile(type: String, options: ReadableMap? = null, promise: Promise) {
        val singleType = RequestedFileType.fromKeyToType(type)
        if (singleType == null) {
            val message = "Requested type $type is not supported or missing"
            APLogger.error(TAG, message)
            promise.reject(TAG, message)
            return
        }
        // Plugin configurations and styles never hit the network; remote configuration does so
        // only when no local copy exists.
        when (singleType) {
            RequestedFileType.PluginConfigurations -> {
                promise.resolve(PluginManager.getInstance().getConfigurationsJson())
            }
            RequestedFileType.RemoteConfiguration -> {
                // The locally held JSON wins; only a null or empty value triggers a fetch from
                // DataLoader.remoteConfigurationUrl.
                val remoteConfigurationJson = AppData.getRemoteConfigurationJson()
                if (!remoteConfigurationJson.isNullOrEmpty()) {
                    promise.resolve(remoteConfigurationJson)
                    return
                }
                fetchByType(singleType, promise)
            }
            RequestedFileType.Styles -> {
                APLogger.error(TAG, "Requested type $type is deprecated, returning empty data")
                // Styles always resolves an empty JSON object string so callers still receive
                // parsable data.
                promise.resolve("{}")
            }
            else -> fetchByType(singleType, promise)
        }
    }
}
