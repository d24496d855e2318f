/*
 * Identifies a sender by a dependency type string that receivers match against.
 */
package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/**
 * A plug-in (such as the player) whose events reach the receiver plug-ins of the same dependency type.
 */
interface SenderPlugin {
    fun getDependencyType(): String
}
