/*
 * MainActivity drives the UI layer through these calls and learns through StatusListener whether
 * it started.
 */
package com.calletro.ui.interfaces

import android.content.Intent
import android.view.KeyEvent
import android.view.View

/**
 * The UI layer as MainActivity sees it: started once, reports ready or a fatal error, and gets the
 * activity's lifecycle, keys, back presses, results and deep links.
 */
interface IUILayerManager {
    /**
     * QuickBrickManager sets it when the React host first becomes ready and never clears it.
     */
    val isReady: Boolean

    fun setEventsListener(listener: StatusListener)

    fun start()

    fun getRootView(): View

    fun handleURL(url: String)

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean

    fun onBackPressed()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onPause()

    fun onResume()

    fun onDestroy()

    /**
     * onError may arrive more than once, and its exception may be null.
     */
    interface StatusListener {
        fun onReady()

        fun onError(exception: Exception?)
    }
}
