/*
 * Answers device and app questions through the context in AppContext, read fresh on each call, so
 * AppContext.set must run first; the two version methods take their context as an argument
 * instead. isTv checks the UI mode and the leanback feature, and isTablet checks the smallest
 * screen width.
 */
package com.calletro.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue

/** Device and app facts, read from the application context. */
object OSUtil {
    private val context: Context get() = AppContext.get()

    @JvmStatic
    fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Either a television UI mode or the leanback feature is enough to mark a TV.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    @JvmStatic
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun convertDPToPixels(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /** 0 when the app has no raw resource of that name. */
    @JvmStatic
    fun getRawResourceIdentifier(name: String): Int =
        context.resources.getIdentifier(name, "raw", context.packageName)

    @JvmStatic
    fun getApplicationName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    @JvmStatic
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getAppVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    @JvmStatic
    fun getPackageName(): String = context.packageName

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun getAPIVersion(): Int = Build.VERSION.SDK_INT
}
