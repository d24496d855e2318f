/*
 * Keeps the application context rather than the caller's, so storing it does not hold on to an
 * activity. Calling get before set throws UninitializedPropertyAccessException.
 */
package com.calletro.util

import android.content.Context

/** Holds the application context for code that has none; set once at process start. */
object AppContext {
    private lateinit var context: Context

    @JvmStatic
    fun set(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun get(): Context = context
}
