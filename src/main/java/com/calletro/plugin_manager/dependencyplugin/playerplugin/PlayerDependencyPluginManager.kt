package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.plugin_manager.dependencyplugin.base.manager.DependencyPluginManager

/**
 * The player's wiring of sender to receiver plug-ins.
 */
object PlayerDependencyPluginManager : DependencyPluginManager()
