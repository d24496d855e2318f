package com.calletro.util

import android.content.Context
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.PerformanceProfiler
import com.calletro.debugging.network.DynamicInterceptors

/** The debugging tools, readied when the app has loaded. */
object APDebugUtil {

    /**
     * Loads the debugging objects, whose first use registers their console commands
     * (debug.flag.*, profiler.reset) and their feature flags (enable_http_interceptors).
     */
    @JvmStatic
    fun OnApplicationLoaded(@Suppress("UNUSED_PARAMETER") context: Context) {
        DebugFeatures.features
        DynamicInterceptors.isEnabled()
        PerformanceProfiler.reset()
    }
}
