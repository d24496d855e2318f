package com.calletro.util

import android.content.Intent
import android.net.Uri

/** The app's own URL scheme is the `url_scheme_prefix` app property. */
object UrlSchemeUtil {

    /** The intent's data when it is an app-scheme URL, else null. */
    @JvmStatic
    fun getUrlSchemeData(intent: Intent): Uri? =
        intent.data?.takeIf { it.scheme == AppData.getProperty("url_scheme_prefix") }

    @JvmStatic
    fun isUrlScheme(url: String): Boolean = url.startsWith("${AppData.getProperty("url_scheme_prefix")}://")
}
