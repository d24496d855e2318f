/*
 * Implemented by plug-in classes that PluginManager creates; it calls setPluginModel once, right
 * after creation, with the plug-in's declaration.
 */
package com.calletro.plugin_manager

/**
 * A plug-in that receives its declaration when PluginManager creates it, and starts from there.
 */
interface GenericPluginI {
    fun setPluginModel(plugin: Plugin)
}
