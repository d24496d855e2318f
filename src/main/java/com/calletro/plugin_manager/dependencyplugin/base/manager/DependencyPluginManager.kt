/*
 * Links sender plugins to the receiver plugins that share their dependency type, and sends named
 * events to those receivers. initDependentPlugin scans all initiated plugins and caches the
 * matching receivers for each sender, replacing any earlier list. The get and remove methods read
 * and drop that cache, and triggerEvent looks up receivers and calls receiveEvent on each of them.
 */
package com.calletro.plugin_manager.dependencyplugin.base.manager

import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import java.util.WeakHashMap

open class DependencyPluginManager {

    /**
     * Weak keys let an entry disappear once its sender is no longer referenced elsewhere; every
     * access locks the map because WeakHashMap is not thread-safe.
     */
    private val receiverMap: WeakHashMap<SenderPlugin, Collection<ReceiverPlugin>> = WeakHashMap()

    fun getReceiverPlugins(sender: SenderPlugin): Collection<ReceiverPlugin>? {
        synchronized(receiverMap) { return receiverMap[sender] }
    }

    fun initDependentPlugin(senderPlugin: SenderPlugin) {
        val receivers = mutableListOf<ReceiverPlugin>()
        PluginManager.getInstance().allInitiatedPlugins.forEach {
            it.instance.let { instance ->
                if (instance is ReceiverPlugin) {
                    if (instance.getDependencyType() == senderPlugin.getDependencyType()) {
                        receivers.add(instance)
                    }
                }
            }
        }
        synchronized(receiverMap) { receiverMap.put(senderPlugin, receivers) }
    }

    fun removeReceiverPlugins(sender: SenderPlugin) {
        synchronized(receiverMap) { receiverMap.remove(sender) }
    }

    fun triggerEvent(eventName: String, sender: SenderPlugin) {
        val receiverPlugins = PlayerDependencyPluginManager.getReceiverPlugins(sender)
        receiverPlugins?.forEach { it.receiveEvent(eventName, sender) }
    }
}
