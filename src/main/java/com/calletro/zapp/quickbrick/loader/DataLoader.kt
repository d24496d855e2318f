package com.calletro.zapp.quickbrick.loader

import io.reactivex.Completable
import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.zapp.model.APAppMetaData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Encapsulates the data/config downloading and parsing required for app initialization.
 */
object DataLoader {

    interface IDataLoaderDelegate {

        /**
         * Called when the Loading process starts.
         */
        fun onStart()

        /**
         * Called when remote configuration load is completed; provides the remote_configurations JSON.
         *
         * @param remoteConfiguration The remote configuration JSON.
         */
        fun onRemoteConfigurationAvailable(remoteConfiguration: JSONObject)
    }

    /**
     * Starts loading the remote configuration and plugin configurations.
     *
     * Note: You can provide a delegate if you need to hook into remote_configurations processing.
     *
     * @param context  The context required to check for Connectivity / trigger Loading.
     * @param delegate Optional delegate used for hooking into the loading process.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        delegate: IDataLoaderDelegate? = null
    ): Completable {

        // When offline, an already-completed handle is returned. Nothing is fetched and the
        // delegate is never called; the plug-ins of the last downloaded list are created.
        if (!APConnectivity.isConnected(context)) {
            LoaderCache.default.getCached(pluginsUrl)?.let { PluginManager.getInstance().setRemotePluginConfiguration(it.value) }
            return Completable.complete()
        }

        // The coroutine holds the application context, not the caller's context.
        val applicationContext = context.applicationContext

        return Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.IO) {
                // TODO: Handle errors/retries in case of error.
                try {

                    // We intentionally don't propagate the error here, as we want the completion
                    // observer attached to the Completable to be notified.

                    LoaderCache.default.initialize()

                    // If any async below throws, its siblings are cancelled and the error reaches
                    // the catch block.
                    coroutineScope {

                        val deferredConfiguration = async { loadRemoteConfiguration() }

                        val deferredPlugins = async { loadPluginConfigurations() }

                        val deferredStart = async { delegate?.onStart() }

                        val results = awaitAll(deferredConfiguration, deferredPlugins, deferredStart)

                        // awaitAll keeps argument order, so index 0 is the JSONObject from
                        // loadRemoteConfiguration.
                        val remoteConfiguration = results[0]

                        // Runs only after both configurations and onStart have finished.
                        AppData.persistAppData(applicationContext)

                        delegate?.onRemoteConfigurationAvailable(remoteConfiguration as JSONObject)
                    }

                } catch (e: Throwable) {
                    APLogger.error("DataLoader", "DataLoader initialize error", e)
                }

                // Runs whether loading succeeded or failed, so the handle's observer is always
                // notified.
                emitter.onComplete()
            }
        }
    }

    /**
     * Applies the localization of the default_theme plugin, if that plugin is present.
     */
    fun applyDefaultLocalization() {
        // Without the default_theme plugin, the current localization is left unchanged.
        val defaultTheme = PluginManager.getInstance().getPlugin("default_theme") ?: return
        AppData.setAppLocalization(LocalizationHelper.fromPlugin(defaultTheme))
    }

    /**
     * Loads the plugin configurations from the plugin_configurations.json file, then posts them
     * to the PluginManager.
     */
    fun loadPluginConfigurations() {
        val url = pluginsUrl

        // The URL serves as both cache key and fetch address.
        val json = LoaderCache.default.fetch(url, url).value

        PluginManager.getInstance().setRemotePluginConfiguration(json)

        applyDefaultLocalization()
    }

    /**
     * Fetches, stores and returns the Remote Configuration JSON.
     */
    fun loadRemoteConfiguration(): JSONObject {
        val url = remoteConfigurationUrl

        val json = LoaderCache.default.fetch(url, url).value

        APLogger.getLogger().debug(
            "DataLoader",
            "remote_configurations data loaded",
            mapOf("url" to url, "json" to json)
        )

        // The raw string is stored before parsing, so malformed JSON is still stored even though
        // JSONObject then throws.
        AppData.setRemoteConfigurationJson(json)

        val root = JSONObject(json)

        storeAvailableLocalizations(root)

        return root
    }

    /**
     * Stores the available localizations in AppData.
     */
    fun storeAvailableLocalizations(remoteConfigurationJson: JSONObject) {
        // getJSONObject throws if "localizations" is missing. In initialize, that error is logged
        // and loading ends.
        val localizations = remoteConfigurationJson.getJSONObject("localizations").keys()
        AppData.setAvailableLocalizations(localizations.asSequence().toList())
    }

    /**
     * Returns the URL for the remote_configurations.json file. Built using APAppMetaData.
     */
    @JvmStatic
    val remoteConfigurationUrl: String
        get() = APAppMetaData.buildUrl(
            "remote_configurations",
            "remote_configurations.json"
        )

    /**
     * Returns the URL for the plugin_configurations.json file. Built using APAppMetaData.
     */
    @JvmStatic
    val pluginsUrl: String
        get() = APAppMetaData.buildUrl(
            "plugin_configurations",
            "plugin_configurations.json"
        )

    const val LAYOUT_ID_TABLET_KEY = "tablet_layout_id"
    const val LAYOUT_ID_MOBILE_KEY = "layout_id"
    const val GENERAL_SETTINGS_KEY = "general_settings"
}
