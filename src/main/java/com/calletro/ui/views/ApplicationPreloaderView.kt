/*
 * Hosts a full-size VideoView for the intro and turns its completion or its error into a single
 * listener call. showIntro adds the video view, wires both callbacks to onIntroEnded and starts
 * playback. onIntroEnded clears the listener before invoking it, so whichever callback comes first
 * is reported and any later one does nothing. A listener set after the video has ended is never
 * called.
 */
package com.calletro.ui.views

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.VideoView
import com.calletro.util.APLogger

/**
 * The splash view of the intro layout: plays the intro video full screen and tells its listener once
 * when the video has ended or could not be played.
 */
class ApplicationPreloaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var listener: (() -> Unit)? = null

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun showIntro(uri: Uri, activity: Activity) {
        VideoView(activity).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
            it.setOnCompletionListener { onIntroEnded() }
            it.setOnErrorListener { _, what, extra ->
                APLogger.error(TAG, "Intro video failed: $what/$extra")
                onIntroEnded()
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not also fire the completion callback.
                true
            }
            it.setVideoURI(uri)
            it.start()
        }
    }

    private fun onIntroEnded() {
        listener?.also {
            // The listener is cleared before the call, so a second end event finds null.
            listener = null
            it()
        }
    }

    companion object {
        private const val TAG = "ApplicationPreloaderView"
    }
}
