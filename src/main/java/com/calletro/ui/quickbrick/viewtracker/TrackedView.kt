/*
 * A React view group that watches its own rect. Once attached, it re-checks the rect every
 * UPDATE_PERIOD ms on the main looper. When the rect changes or the view stops being fully
 * visible, it sends an onPositionUpdated event to JS carrying the rect in dp, or null. prevState
 * holds the last sent rect, so unchanged polls send nothing, and detaching cancels the poll after
 * one final check.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker.Companion.pxToDp
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker.Companion.toRN
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup

class TrackedView(private val reactContext: ReactContext) : ReactViewGroup(reactContext) {

    /**
     * Last reported window rect in pixels; null means the view was last reported as off screen or
     * has never been reported.
     */
    private var prevState: Rect? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setGroup(group: String?) {
    }

    private fun notifyUpdated() {
        val event = WritableNativeMap().apply {
            putMap(KEY_RECT, prevState.pxToDp(reactContext).toRN())
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(this.id, EVENT_POSITION_UPDATED, event)
    }

    private fun updateView() {
        val currentState = Rect()

        // When the view is not fully visible, only the move from a known rect to hidden is sent,
        // so repeated hidden polls stay quiet.
        if (!ViewTracker.getTrackedRect(this, currentState)) {
            if (prevState == null) {
                return
            }

            APLogger.debug(ReactNativeViewTracker.TAG, "View ${this.id} is now offscreen")
            prevState = null
            notifyUpdated()
            return
        }

        val rect = prevState

        if (rect == currentState) {
            return
        }

        if (rect == null) {
            APLogger.debug(ReactNativeViewTracker.TAG, "View ${this.id} is now onscreen")
        } else {
            APLogger.verbose(
                ReactNativeViewTracker.TAG,
                "View ${this.id} has changed position from $prevState to $currentState"
            )
        }

        // currentState is a new Rect on each call, so it can be stored without copying.
        prevState = currentState
        notifyUpdated()
    }

    private fun scheduledUpdate() {
        updateView()
        // Reposts itself, so a single call keeps polling until onDetachedFromWindow clears the
        // handler.
        handler.postDelayed({ scheduledUpdate() }, UPDATE_PERIOD)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduledUpdate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the poll first. The check that follows sees the view as not attached, so a view
        // that was last on screen gets a final null rect.
        handler.removeCallbacksAndMessages(null)
        updateView()
    }

    companion object {
        const val EVENT_POSITION_UPDATED = "onPositionUpdated"
        const val KEY_RECT = "rect"
        const val UPDATE_PERIOD = 1000L
    }
}
