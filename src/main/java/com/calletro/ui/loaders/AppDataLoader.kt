/*
 * Fetches app configuration files through LoaderCache and caches them: the endpoints file, and the
 * layout, cell styles and presets mapping files. `initialize` registers a delegate with
 * DataLoader. Its `onStart` caches the endpoints file. When remote configuration arrives, it picks
 * a layout id from `general_settings` and fetches the three layout files in parallel. If no id is
 * found, a back-compat path loads a default layout file, reads its id and stores it, then decides
 * from the layout's components whether a presets mapping is needed. Wherever the presets mapping
 * is skipped, an empty JSON object is cached under its key instead.
 */
package com.calletro.ui.loaders

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.exception.APException
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

object AppDataLoader {
    /**
     * `hasPresetsMapping` is true only when `general_settings` holds the presets mapping URL key
     * for the chosen device type, tablet or mobile.
     */
    data class SelectedLayout(val id: String, val isTablet: Boolean, val hasPresetsMapping: Boolean)

    private const val TAG = "AppDataLoader"
    /**
     * Etag paired with the locally built `{}` presets mapping, which is cached without any fetch.
     */
    const val DUMMY_ETAG = "dummy"
    private const val LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY = "presets_mapping_json_url"
    private const val LAYOUT_PRESET_MAPPING_TABLET_URL_KEY = "tablet_presets_mapping_json_url"
    /**
     * Each key stays the same for every layout id, so each kind of file is always cached under one
     * key.
     */
    const val CACHE_KEY_ENDPOINTS = "endpoints"
    const val CACHE_KEY_LAYOUT = "default_layout_id_layout"
    const val CACHE_KEY_CELL_STYLES = "default_layout_id_cell_style"
    const val CACHE_KEY_PRESETS_MAPPING = "default_layout_id_presets_mapping"
    private const val DEFAULT_MOBILE_LAYOUT = "layout"
    private const val DEFAULT_TABLET_LAYOUT = "tablet_layout"

    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    class LayoutLoader : DataLoader.IDataLoaderDelegate {
        // `runBlocking` holds the calling thread until every fetch ends. `coroutineScope` cancels
        // the sibling fetches if one fails, and the catch below logs that failure and drops it.
        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) = runBlocking {
            try {
                coroutineScope {
                    val selectedLayout = selectDefaultLayout(remoteConfig)
                    // Covers both a null selection and an empty id.
                    if (selectedLayout?.id.isNullOrEmpty()) {
                        APLogger.warn(
                            TAG,
                            "Default layout id is missing, caching back compat file"
                        )
                        loadBackCompatFlow(this)
                        return@coroutineScope
                    }
                    // This line is reached only when the selection is non-null and has a non-empty
                    // id.
                    val layoutId = selectedLayout!!.id
                    awaitAll(
                        async { loadLayoutJson(layoutId) },
                        async { loadCellStylesJson(layoutId) },
                        async {
                            if (selectedLayout.hasPresetsMapping) {
                                loadPresetsMappingJson(layoutId)
                            } else {
                                APLogger.debug(TAG, "Preset mapping not present")
                                // The `{}` entry keeps the presets mapping key filled even when no
                                // mapping exists.
                                LoaderCache.default.cache(
                                    CACHE_KEY_PRESETS_MAPPING,
                                    "{}",
                                    DUMMY_ETAG
                                )
                                null
                            }
                        }
                    )
                    APLogger.debug(TAG, "Cached default layout $layoutId")
                }
            } catch (ex: Exception) {
                APLogger.error(TAG, "AppDataLoader cache error", ex)
            }
        }

        // Failures are only logged, so a missing endpoints file does not stop startup.
        override fun onStart() {
            try {
                loadPipesEndpointJson()
            } catch (ex: Exception) {
                APLogger.error(TAG, "Failed to cache endpoints json", ex)
            }
        }

        // The layout must be fetched first, because its id and its components decide the other two
        // fetches. With no id given, `getLayoutJsonUrl` chooses `tablet_layout` or `layout`. If
        // the file lacks an "id" field, `getString` throws, and the caller's catch logs it.
        suspend fun loadBackCompatFlow(scope: CoroutineScope) {
            val layoutJson = loadLayoutJson()
            val layout = JSONObject(layoutJson)
            val layoutId = layout.getString("id")
            // Here the id goes to both storages under `default_layout_id`, whereas
            // `selectDefaultLayout` writes `rivers_configuration_id` to SessionStorage.
            LocalStorage.set("default_layout_id", layoutId)
            SessionStorage.set("default_layout_id", layoutId)
            awaitAll(
                scope.async { loadCellStylesJson(layoutId) },
                scope.async {
                    if (!hasSuperComponent(layout)) {
                        APLogger.debug(TAG, "No super component, skipping presets mapping caching")
                        LoaderCache.default.cache(
                            CACHE_KEY_PRESETS_MAPPING,
                            "{}",
                            DUMMY_ETAG
                        )
                        return@async
                    }
                    APLogger.debug(TAG, "Caching presets mapping for super component")
                    loadPresetsMappingJson(layoutId)
                }
            )
            APLogger.debug(TAG, "Cached back compat layout $layoutId")
        }
    }

    private fun loadPipesEndpointJson(): String {
        val url = APAppMetaData.buildPipesEndpointUrl("endpoints.json")
        return LoaderCache.default.fetch(url, CACHE_KEY_ENDPOINTS).value
    }

    fun loadLayoutJson(layoutId: String? = null): String {
        val layoutURL = getLayoutJsonUrl(layoutId)
        return LoaderCache.default.fetch(layoutURL, CACHE_KEY_LAYOUT).value
    }

    /**
     * Returns `tablet_layout` only on a tablet that has a non-empty `tablet_cell_styles_url`. A
     * phone, or a tablet without that URL, gets null, and the caller then uses `layout`.
     */
    private fun resolveTabletLayout(): String? {
        return when {
            !OSUtil.isTablet() -> null
            AppData.getProperty("tablet_cell_styles_url", "")
                .isNotEmpty() -> DEFAULT_TABLET_LAYOUT
            else -> null
        }
    }

    /**
     * Writes the chosen id to LocalStorage and SessionStorage before returning. A JSON null reads
     * as the text "null", which is why that text is rejected like an empty string.
     */
    fun selectDefaultLayout(config: JSONObject): SelectedLayout? {
        val generalSettings = config.optJSONObject("general_settings") ?: run {
            APLogger.error(
                TAG,
                "general_settings key is not found in  the remote configuration, please update project in Zapp"
            )
            return null
        }
        // TVs skip the tablet branch. For example, a non-TV tablet with `tablet_layout_id` "abc"
        // returns ("abc", true, has tablet mapping key). If that id is empty, the tablet falls
        // through to `layout_id` and the mobile key.
        if (!OSUtil.isTv() && OSUtil.isTablet()) {
            generalSettings.optString("tablet_layout_id").takeIf {
                it.isNotEmpty() && it != "null"
            }?.let {
                APLogger.debug(TAG, "Using tablet layout $it")
                LocalStorage.set("default_layout_id", it)
                SessionStorage.set("rivers_configuration_id", it)
                return SelectedLayout(
                    id = it,
                    isTablet = true,
                    hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_TABLET_URL_KEY)
                )
            }
        }
        // Tablets without a tablet layout id fall back to the mobile layout
        generalSettings.optString("layout_id").takeIf {
            it.isNotEmpty() && it != "null"
        }?.let {
            APLogger.debug(TAG, "Using mobile layout $it")
            LocalStorage.set("default_layout_id", it)
            SessionStorage.set("rivers_configuration_id", it)
            return SelectedLayout(
                id = it,
                isTablet = false,
                hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY)
            )
        }
        APLogger.error(
            TAG,
            "Layout id is not found in the remote configuration, please update project in Zapp"
        )
        return null
    }

    fun getLayoutJsonUrl(layoutId: String?): String {
        // For example, null or "" resolves through `resolveTabletLayout`, while "abc" builds the
        // URL from "layouts" and "abc.json".
        val resolvedId = if (layoutId.isNullOrEmpty()) {
            resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT
        } else layoutId
        return APAppMetaData.buildUrl("layouts", "$resolvedId.json")
    }

    /**
     * `getJSONArray` throws if "screens" or any screen's "ui_components" is missing. In the
     * back-compat flow, that error cancels the parallel cell styles fetch.
     */
    fun hasSuperComponent(layout: JSONObject): Boolean {
        return layout
            .getJSONArray("screens")
            .any { screen ->
                screen.getJSONArray("ui_components")
                    .any { component ->
                        component.optString("component_type") == "quick-brick-smart-component"
                    }
            }
    }

    fun loadCellStylesJson(id: String): String {
        val url = APAppMetaData.buildCellStylesUrl(id)
        return LoaderCache.default.fetch(url, CACHE_KEY_CELL_STYLES).value
    }

    /**
     * Any failure yields null instead of an exception, so a missing mapping never fails the
     * parallel layout load.
     */
    fun loadPresetsMappingJson(id: String): String? {
        val url = APAppMetaData.buildPresetsMappingUrl(id)
        return try {
            LoaderCache.default.fetch(url, CACHE_KEY_PRESETS_MAPPING).value.apply {
                APLogger.debug(TAG, "Presets mapping loaded")
            }
        } catch (e: APException.APConnectionException) {
            APLogger.debug(TAG, "Presets mapping file not found, skipping")
            null
        } catch (e: Exception) {
            APLogger.debug(TAG, "Presets mapping file failed to load, skipping")
            null
        }
    }

    /**
     * Stops at the first match and returns false for an empty array. `getJSONObject` throws if an
     * element is not an object.
     */
    fun JSONArray.any(predicate: (JSONObject) -> Boolean): Boolean {
        for (i in 0 until this.length()) {
            if (predicate(this.getJSONObject(i))) return true
        }
        return false
    }
}
