package com.calletro.ui.utils

import com.calletro.plugin_manager.PluginManager

/**
 * The next hook in a sequence starts only after onComplete is called, and calling onError ends the
 * sequence.
 */
fun interface HookInvoker {
    /**
     * Calls a hook
     *
     * @param plugin plugin being invoked
     * @param onComplete callback that needs to be invoked after hook has completed
     * @param onError callback that needs to be invoked in case of errors
     */
    fun call(plugin: PluginManager.InitiatedPlugin, onComplete: () -> Unit, onError: (message: String, cause: Throwable?) -> Unit)
}
