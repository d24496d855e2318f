/*
 * Supplies React Native with the app's native modules and view managers. createNativeModules also
 * stores the given context on ReactAnalyticsAgent, so analytics gets its context as a side effect
 * of the host's module request. The view managers are built in a separate call and get the context
 * only through their constructors.
 */
package com.calletro.ui.quickbrick

import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerManager
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerModule
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker
import com.calletro.ui.quickbrick.viewtracker.TrackedViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's native modules and view managers, registered with the React Native host by
 * QuickBrickManager; the context it is given is the one analytics reach JS through.
 */
class QuickBrickPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // This runs before the modules are built and again on every call, so a newer React context
        // replaces the stored one.
        ReactAnalyticsAgent.reactContext = reactContext
        return listOf(
            ReactNativeAppLoaderBridge(reactContext),
            ReactNativeViewTracker(reactContext),
            QuickBrickDefaultPlayerModule(reactContext)
        )
    }

    /**
     * The player manager takes no context, unlike the tracked view manager.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(TrackedViewManager(reactContext), QuickBrickDefaultPlayerManager())
}
