package com.calletro.plugin_manager.delayedplugin

/**
 * A plug-in whose work can be withheld after it started, for example when consent is refused.
 */
interface DelayedPlugin {
    /** Stops the plug-in; true when it is stopped. */
    fun disable(): Boolean
}
