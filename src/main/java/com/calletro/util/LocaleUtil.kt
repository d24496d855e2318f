/*
 * At startup, sets the JVM default Locale from the stored tag; with nothing stored, the default is
 * left as it was.
 */
package com.calletro.util

import com.calletro.storage.LocalStorage
import java.util.Locale

/** Applies the app locale the user picked, kept in LocalStorage as a language tag. */
object LocaleUtil {
    private const val LOCALE_KEY = "app_locale"

    @JvmStatic
    fun initialize() {
        LocalStorage.get(LOCALE_KEY)?.let { Locale.setDefault(Locale.forLanguageTag(it)) }
    }
}
