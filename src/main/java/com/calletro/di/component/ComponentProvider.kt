/*
 * Returns the same AppComponent singleton as AppComponent.getInstance, for callers that reach it
 * through this object.
 */
package com.calletro.di.component

/** Gives code outside the app's start the same [AppComponent]. */
object ComponentProvider {
    @JvmStatic
    fun getInstance() = AppComponent.getInstance()
}
