package com.calletro.plugin_manager.cmp

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

class ConsentManager {

    companion object {

        /**
         * Convenience method to get CMP plugins
         * @return plugins list
         */
        @JvmStatic
        fun getConsentPlugins(): List<IUserConsent> {
            // Only initiated GENERAL plugins are checked, and instances not implementing
            // IUserConsent are dropped. The list is empty when none match.
            return PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL).map { it.instance }.filterIsInstance<IUserConsent>().toList()
        }

        /**
         * Convenience method to check if CMP plugins exists
         * @return true if CMP plugin exists
         */
        @JvmStatic
        fun hasConsentPlugins(): Boolean {
            return getConsentPlugins().isNotEmpty()
        }
    }
}
