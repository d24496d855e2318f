package com.calletro.util

/** Reading settings given as text. */
object StringUtil {

    /** "true" (any case) is true; anything else, null included, is false. */
    @JvmStatic
    fun booleanValue(value: Any?): Boolean = "true".equals(value?.toString()?.trim(), ignoreCase = true)
}
