/*
 * Locks each activity's orientation by device type, checking for a TV first, so a TV that also
 * reports a large smallest width still gets landscape.
 */
package com.calletro.util.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import com.calletro.util.OSUtil

/** Screen settings of the app's activities. */
object APUIUtils {

    /** Phones stay in portrait, TVs in landscape; tablets follow the sensor. */
    @JvmStatic
    fun setOrientation(activity: Activity) {
        activity.requestedOrientation = when {
            OSUtil.isTv() -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            OSUtil.isTablet() -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
