/*
 * Extensions on PluginManager that pick plugins by role. getConsentPlugins filters the already
 * initiated general plugins by IUserConsent. getStartupHookPlugins walks every declared plugin of
 * every type, initiates those flagged for startup, and keeps only the ones that are
 * ApplicationLoaderHookUpI.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger

/**
 * Returns a list of [PluginManager.InitiatedPlugin] objects representing general plugins
 * that implement [IUserConsent].
 *
 * @return List of plugins
 */
fun PluginManager.getConsentPlugins() =
    getInitiatedPlugins(Plugin.Type.GENERAL).filter { it.instance is IUserConsent }.toList()

/**
 * Initiates only plugins flagged for startup execution. Plugins that do not implement
 * ApplicationLoaderHookUpI are logged and dropped, which keeps the cast in runAppHooks valid.
 */
fun PluginManager.getStartupHookPlugins(): List<PluginManager.InitiatedPlugin> {
    // The sequence is lazy and filters before it maps, so unflagged plugins are never initiated
    // and each flagged one is initiated as toList pulls it.
    return pluginsMap.values.asSequence()
        .flatten()
        .filter { it.isRequireStartupExecution }
        .map { initiatePlugin(it) }
        .filter {
            // A flagged plugin that is not a hook has already been initiated by the map above; it
            // is only logged and left out of the result.
            val isHook = (it.instance is ApplicationLoaderHookUpI)

            if (!isHook)
                APLogger.error("PluginManager", "Plugin ${it.plugin.identifier} is declared as a startup hook but does not implement ApplicationLoaderHookUpI")

            return@filter isHook
        }.toList()
}
