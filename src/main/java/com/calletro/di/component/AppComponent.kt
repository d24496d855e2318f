/*
 * Holds a single AppComponent, created eagerly with its class, that owns one NetworkComponent for
 * the whole process.
 */
package com.calletro.di.component

/** The root of the app's shared services; created once, at process start. */
class AppComponent private constructor() {
    private val network = NetworkComponent()

    fun network() = network

    companion object {
        private val instance = AppComponent()

        @JvmStatic
        fun getInstance() = instance
    }
}
