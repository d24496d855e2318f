/*
 * Touches the debugging singletons once the app has loaded, so their initialization runs at that
 * point instead of on first use elsewhere. The context is not used.
 */
package com.calletro.util

import android.content.Context
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.PerformanceProfiler
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.audience.AudienceHelper

/** The debugging tools, readied when the app has loaded. */
object APDebugUtil {

    /**
     * Loads the debugging objects, whose first use registers their console commands
     * (debug.flag.*, profiler.reset) and their feature flags (enable_http_interceptors), and
     * AudienceHelper, which from then on queues the startup milestones (app_launched first) until
     * X-Ray initializes it.
     */
    @JvmStatic
    fun OnApplicationLoaded(@Suppress("UNUSED_PARAMETER") context: Context) {
        // Reading a property forces the object to initialize; the value itself is discarded.
        DebugFeatures.features
        DynamicInterceptors.isEnabled()
        PerformanceProfiler.reset()
        // A bare reference to the object is enough to run its initializer.
        AudienceHelper
    }
}
