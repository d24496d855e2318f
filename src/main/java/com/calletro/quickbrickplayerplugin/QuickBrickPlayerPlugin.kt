/*
 * Keeps the plug-in model in a companion field, so every instance shares it and the last
 * setPluginModel call wins.
 */
package com.calletro.quickbrickplayerplugin

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin

/**
 * The player plug-in as PluginManager loads it from plugin_configurations.json: it keeps its model,
 * whose configuration the player reads (e.g. stop_playback_on_task_removal).
 */
class QuickBrickPlayerPlugin : GenericPluginI {

    override fun setPluginModel(plugin: Plugin) {
        model = plugin
    }

    companion object {
        /**
         * Volatile so readers on other threads see the latest model; null until set.
         */
        @Volatile
        private var model: Plugin? = null

        @JvmStatic
        fun getPluginConfiguration(): Map<String, String>? = model?.configuration
    }
}
