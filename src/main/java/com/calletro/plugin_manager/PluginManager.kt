/*
 * Keeps plug-in declarations and the plug-ins created from them, both keyed by identifier. The
 * bundled declarations are loaded when the singleton is built. setRemotePluginConfiguration merges
 * in downloaded declarations and creates every declared class on the main thread. initiatePlugin
 * creates each identifier at most once and hands the new instance its declaration. All map access
 * is guarded by the manager's own lock.
 */
package com.calletro.plugin_manager

import android.os.Handler
import android.os.Looper
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import org.json.JSONObject

/**
 * Holds the plug-in declarations of plugin_configurations.json and the plug-ins created from them:
 * each declared class is created once with its no-arg constructor and handed its model.
 */
class PluginManager private constructor() {

    /** A plug-in created from its declaration. */
    class InitiatedPlugin(val plugin: Plugin, val instance: Any)

    /**
     * Insertion-ordered, so plug-ins are created in declaration order; a re-declared identifier
     * keeps its first position.
     */
    private val plugins = LinkedHashMap<String, Plugin>()
    private val initiated = LinkedHashMap<String, InitiatedPlugin>()
    /**
     * The JSON most recently passed to declare.
     */
    private var configurationsJson = """{"plugins":[]}"""

    /** The declarations grouped by type. */
    val pluginsMap: Map<Plugin.Type, List<Plugin>>
        get() = synchronized(this) { plugins.values.groupBy { it.type } }

    /**
     * Returns a snapshot copy, so callers can iterate it while plug-ins are still being created.
     */
    val allInitiatedPlugins: List<InitiatedPlugin>
        get() = synchronized(this) { initiated.values.toList() }

    fun getPlugin(identifier: String): Plugin? = synchronized(this) { plugins[identifier] }

    fun getInitiatedPlugins(type: Plugin.Type): List<InitiatedPlugin> =
        allInitiatedPlugins.filter { it.plugin.type == type }

    fun getConfigurationsJson(): String = configurationsJson

    init {
        // The declarations bundled with the app hold until the remote ones arrive.
        declare(AppContext.get().assets.open(BUNDLED_CONFIGURATIONS).reader().use { it.readText() })
    }

    /**
     * Merges the downloaded declarations into the known ones (same identifier: the new one wins),
     * then creates every declared plug-in on the main thread, where plug-ins start their UI parts.
     */
    fun setRemotePluginConfiguration(json: String) {
        // A malformed document throws here, before the stored declarations or plug-ins are
        // changed.
        declare(json)

        val initiateAll = Runnable {
            // Declarations without a class name are skipped, and so are not created.
            getDeclared().filter { !it.className.isNullOrEmpty() }.forEach {
                // A plug-in that fails to load or start is logged and skipped; the rest are still
                // created.
                try {
                    initiatePlugin(it)
                } catch (e: Exception) {
                    APLogger.error(TAG, "Plugin ${it.identifier}: ${it.className} could not be created", e)
                }
            }
        }

        // Runs at once when already on the main thread; otherwise posts the work there and returns
        // before any plug-in is created.
        if (Looper.myLooper() == Looper.getMainLooper()) initiateAll.run()
        else Handler(Looper.getMainLooper()).post(initiateAll)
    }

    /** Creates the plug-in (once per identifier) and hands it its model. */
    fun initiatePlugin(plugin: Plugin): InitiatedPlugin = synchronized(this) {
        // An existing instance is returned as it is, so a later declaration with new configuration
        // neither recreates the plug-in nor calls setPluginModel again.
        initiated[plugin.identifier] ?: InitiatedPlugin(
            plugin,
            Class.forName(plugin.className!!).getDeclaredConstructor().newInstance()
        ).also {
            // Stored before setPluginModel runs. A plug-in that asks for itself from inside
            // setPluginModel gets this same instance, because the lock is reentrant.
            initiated[plugin.identifier] = it
            APLogger.debug(TAG, "Plugin ${plugin.identifier} initiated")
            (it.instance as? GenericPluginI)?.setPluginModel(plugin)
        }
    }

    private fun declare(json: String) {
        // Parsing happens outside the lock, so a bad document leaves the state untouched.
        val declared = JSONObject(json).getJSONArray("plugins").let { array ->
            (0 until array.length()).map { Plugin.fromJson(array.getJSONObject(it)) }
        }

        synchronized(this) {
            configurationsJson = json
            // A declaration with a known identifier replaces the old one; identifiers missing from
            // the new document stay declared.
            declared.forEach { plugins[it.identifier] = it }
        }
    }

    /**
     * Returns a snapshot, so creation loops over a copy while initiatePlugin takes the lock for
     * each item.
     */
    private fun getDeclared() = synchronized(this) { plugins.values.toList() }

    companion object {
        private const val TAG = "PluginManager"
        private const val BUNDLED_CONFIGURATIONS = "plugin_configurations.json"

        /**
         * Lazy, so the bundled asset is read on the first getInstance call.
         */
        private val manager by lazy { PluginManager() }

        @JvmStatic
        fun getInstance(): PluginManager = manager
    }
}
