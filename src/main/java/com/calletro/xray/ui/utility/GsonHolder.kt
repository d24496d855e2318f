/*
 * Shares one Gson with default settings for all X-Ray serialization.
 */
package com.calletro.xray.ui.utility

import com.google.gson.Gson

/** The one Gson instance X-Ray serializes with. */
object GsonHolder {
    private val gson = Gson()

    @JvmStatic
    fun gson(): Gson = gson
}
