/*
 * Reports connectivity from the active network's NetworkInfo, and with no active network both
 * checks give false. isConnected uses the context it is given; isConnectedToWifi uses the one in
 * AppContext, which must have been set first.
 */
package com.calletro.util

import android.content.Context
import android.net.ConnectivityManager

/** Network state from the ConnectivityManager's active network. */
@Suppress("DEPRECATION")
object APConnectivity {

    @JvmStatic
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true

    @JvmStatic
    fun isConnectedToWifi(): Boolean =
        (AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
