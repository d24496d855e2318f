/*
 * Runs SDK startup as an androidx.startup Initializer, so create receives a Context during app
 * startup and no other initializer is required to run first. The steps go in a fixed order: native
 * library loader, global context, app properties, error monitoring, local storage, locale, session
 * storage, the TV platform override, then several singletons are touched so they get built,
 * followed by the debug hook and push providers. overridePlatform writes into SessionStorage, so
 * it runs after SessionStorage.init.
 */
package com.calletro.core

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.calletro.debugging.ConsoleCommands
import com.calletro.di.component.AppComponent
import com.calletro.plugin_manager.push_plugin.PushManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.storage.SecureSharedPreferencesRepository
import com.calletro.storage.SharedPreferencesRepository
import com.calletro.util.APDebugUtil
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.ErrorMonitoringUtil
import com.calletro.util.LocaleUtil
import com.calletro.util.OSUtil
import com.facebook.soloader.SoLoader

class SDKInitializer : Initializer<Unit> {

    fun loadProperties(context: Context) {
        AppData.loadProperties(context)
    }

    override fun create(context: Context) {
        Log.d(TAG, "Initializing Calletro Application")
        // Initialize SoLoader
        SoLoader.init(context, false);
        // Initialize AppContext
        AppContext.set(context)
        // Initialize AppData
        loadProperties(context)
        // Initialize ErrorMonitoringUtil
        ErrorMonitoringUtil.initPlugins(context.applicationContext as Application)
        // Create LocalStorage
        LocalStorage.init(SharedPreferencesRepository(context), SecureSharedPreferencesRepository(context))
        // Initialize LocaleUtil
        LocaleUtil.initialize()
        // Create SessionStorage
        SessionStorage.init(context)
        overridePlatform()

        // The returned instance is discarded; the call only makes sure the component gets created.
        AppComponent.getInstance()

        // Accessing the registry builds the shared ConsoleCommands, which registers the built-in
        // handlers and subscribes to console events on the EventBus.
        ConsoleCommands.getRegistry()

        APDebugUtil.OnApplicationLoaded(context)

        PushManager.initPushProviders(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Add here Initializers that the SDK requires for initialization
        return emptyList()
    }

    companion object {
        const val TAG = "SDKInitializer"

        @JvmStatic
        fun overridePlatform() {
            // On non-TV devices the platform value in session storage is left unchanged.
            if (OSUtil.isTv()) {
                SessionStorage.set("platform", "android_tv")
            }
        }
    }
}
