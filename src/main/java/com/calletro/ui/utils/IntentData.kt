package com.calletro.ui.utils

import android.content.Intent

/**
 * The extras of an intent (such as an opened push notification) as analytics parameters.
 */
fun intentDataToMap(intent: Intent): Map<String, Any> =
    intent.extras?.let { extras ->
        extras.keySet().mapNotNull { key -> extras.get(key)?.let { key to it.toString() } }.toMap()
    } ?: emptyMap()
