package com.calletro.core

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Starts the app's process as the system does: androidx.startup's provider runs SDKInitializer.
 * AppInitializer keeps its instance (and the initializers it ran) in a static, which outlives a
 * Robolectric test, so it is dropped first: every test then gets a full process start.
 */
fun startAppProcess() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calletro.ui.androidx-startup")
}
