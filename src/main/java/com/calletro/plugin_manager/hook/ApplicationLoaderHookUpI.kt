/*
 * Both steps receive the activity; a hook that never invokes its callback holds the launch at that
 * step.
 */
package com.calletro.plugin_manager.hook

import android.app.Activity

/**
 * A plug-in that runs a step at startup, before the UI layer (executeOnStartup) or once the UI is shown
 * (executeOnApplicationReady); the launch continues only when it calls the callback.
 */
interface ApplicationLoaderHookUpI {
    fun executeOnStartup(activity: Activity, callback: () -> Unit)

    fun executeOnApplicationReady(activity: Activity, callback: () -> Unit)
}
