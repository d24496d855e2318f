/*
 * Receives named events together with their sender, matched to senders by the dependency type
 * string.
 */
package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/**
 * A plug-in that reacts to the events of sender plug-ins of the same dependency type.
 */
interface ReceiverPlugin {
    fun getDependencyType(): String

    fun receiveEvent(eventName: String, sender: SenderPlugin)
}
