/*
 * Collects named OkHttp interceptors at runtime and adds them to client builders while a debug
 * feature flag is on. add keeps the first interceptor registered under each name.
 * addDynamicInterceptors copies the current list into a builder, and reading that list marks that
 * a client exists. After that, add still stores new interceptors but logs a warning, because
 * clients already built keep their interceptor list. The flag is registered on first access to the
 * object.
 */
package com.calletro.debugging.network

import com.calletro.debugging.DebugFeatures
import com.calletro.util.APLogger
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object DynamicInterceptors {
    const val EnableHttpInterceptors = "enable_http_interceptors"

    /**
     * Set in getDynamicInterceptors and read in add, both under the interceptors lock.
     */
    private var clientCreated = false

    /**
     * Locked on itself; insertion order is kept, so builders get interceptors in the order they
     * were registered.
     */
    val interceptors = mutableMapOf<String, Interceptor>()

    init {
        DebugFeatures.registerFeatureFlag(
                DebugFeatures.FeatureFlag(
                        id = EnableHttpInterceptors,
                        group = "DynamicInterceptors",
                        description = "Enable dynamic http request interceptors injection (requires restart)",
                        initialState = false
                )
        )
    }

    @JvmStatic
    fun add(name: String, interceptor: Interceptor) {
        synchronized(interceptors) {
            // A duplicate name keeps the first interceptor and logs an error.
            if (interceptors.containsKey(name).not()) {
                interceptors[name] = interceptor
                if (clientCreated) {
                    APLogger.warn("DynamicInterceptors", "Dynamic OkHttp interceptor added after at least one OkHttp client was created. Existing OkHttp clients will not use new interceptor.")
                }
            } else {
                APLogger.error("DynamicInterceptors","Attempt to register HTTP interceptor $name multiply times")
            }
        }
    }

    @JvmStatic
    fun addDynamicInterceptors(builder: OkHttpClient.Builder) {
        // When the flag is off, nothing is added and clientCreated stays unchanged.
        if (isEnabled().not()) return

        getDynamicInterceptors().forEach {
            builder.addInterceptor(it)
        }
    }

    @JvmStatic
    fun getDynamicInterceptors(): List<Interceptor> {
        return synchronized(interceptors) {
            // Set on every call, even when the list is empty.
            clientCreated = true
            // Copies the values so the caller can iterate outside the lock while add changes the
            // map.
            interceptors.values.toList()
        }
    }

    @JvmStatic
    fun isEnabled(): Boolean = DebugFeatures.isFeatureFlagEnabled(EnableHttpInterceptors)
}
