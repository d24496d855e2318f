package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

/**
 * This class is a wrapper around default_theme plugin model.
 */
class ThemePlugin(private val plugin: Plugin) {

    /**
     * Returns background color
     *
     * @return background color
     */
    fun getBackgroundColor(): Int? {
        // On tablets the tablet key wins. If it is missing, blank or unparseable, the phone key is
        // used.
        return if (OSUtil.isTablet()) {
            getColor(TABLET_APP_BACKGROUND_COLOR) ?: getColor(APP_BACKGROUND_COLOR)
        } else {
            getColor(APP_BACKGROUND_COLOR)
        }
    }

    fun getColor(key: String): Int? {
        val rawColor = plugin.configuration?.get(key)

        // A missing configuration or a blank value counts as unset and is not logged as a parse
        // failure.
        if(rawColor.isNullOrBlank())
            return null

        // Catches every exception, including those parseColor lets through, so a bad configuration
        // value yields null instead of propagating.
        try {
            return Colors.parseColor(rawColor) ?:
                run {
                    APLogger.error(TAG, "Failed to parse background color $rawColor")
                    null
                }
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to parse background color $rawColor", e)
        }

        return null
    }

    companion object {
        private const val TAG = "ThemePlugin"
        private const val APP_BACKGROUND_COLOR = "app_background_color"
        private const val TABLET_APP_BACKGROUND_COLOR = "tablet_app_background_color"

        /**
         * Returns Theme plugin instance
         *
         * @return theme plugin instance or null if default_theme plugin is not installed
         */
        fun instance(): ThemePlugin? {
            return PluginManager.getInstance().getPlugin("default_theme")?.let { ThemePlugin(it) }
        }
    }
}
