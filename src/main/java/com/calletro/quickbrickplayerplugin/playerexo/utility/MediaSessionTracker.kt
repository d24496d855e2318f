/*
 * On TV devices, this keeps ExoPlayer from starting playback while the hosting activity is paused.
 * attachToActivity registers the tracker as a lifecycle observer, so pause and resume events flip
 * a shared flag. wrapPlayer returns a delegating player that checks that flag before play or
 * setPlayWhenReady. On other devices every method does nothing and the player is returned
 * unwrapped, so call attachToActivity and wrapPlayer with the same tracker for the gate to take
 * effect.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlayer

class MediaSessionTracker : LifecycleObserver {
    fun attachToActivity(view: View) {
        // Off TV the observer is never registered, so playbackAllowed stays true for the tracker's
        // whole lifetime.
        if (!OSUtil.isTv()) return
        findActivity(view)?.let { activity ->
            activity.runOnUiThread {
                addObserver(activity = activity, tracker = this)
            }
        }
    }

    fun detachFromActivity(view: View) {
        if (!OSUtil.isTv()) return
        findActivity(view)?.let { activity ->
            activity.runOnUiThread {
                removeObserver(activity = activity, tracker = this)
            }
        }
    }

    // The player view lives in a React Native context that knows the hosting activity
    private fun findActivity(view: View): AppCompatActivity? {
        // This is a hard cast: a view whose context is not a ThemedReactContext throws
        // ClassCastException. A missing or non-AppCompat activity yields null instead, and the
        // attach or detach is skipped.
        val context = view.context as ThemedReactContext
        return context.currentActivity as? AppCompatActivity
    }

    fun wrapPlayer(player: ExoPlayer): ExoPlayer {
        if (!OSUtil.isTv()) return player
        // The wrapper keeps a reference to this tracker and reads its flag on every call, so pause
        // and resume events reach players that were already wrapped.
        return TvBackgroundableMediaOperator(player = player, mediaSessionTracker = this)
    }

    // Delegates everything to the player, but refuses to start playback while the app is paused
    internal class TvBackgroundableMediaOperator(
        private val player: ExoPlayer,
        private val mediaSessionTracker: MediaSessionTracker
    ) : ExoPlayer by player {
        /**
         * A refused call is dropped, not queued. After resume the wrapper does not restart
         * playback by itself; play has to be called again.
         */
        override fun play() {
            if (mediaSessionTracker.playbackAllowed) {
                player.play()
            } else {
                APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
            }
        }
        /**
         * While blocked, only requests to start are refused; a pause always goes through.
         */
        override fun setPlayWhenReady(playWhenReady: Boolean) {
            if (mediaSessionTracker.playbackAllowed || !playWhenReady) {
                player.playWhenReady = playWhenReady
            } else {
                APLogger.info("PlayerExo", "Not allowed to resume playback since app is in the background.")
            }
        }
    }

    private var playbackAllowed = true
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        // This is always false while the observer is attached, because attaching only happens on
        // TV. For example, on a TV box ON_PAUSE sets false and blocks play until ON_RESUME sets
        // true again.
        playbackAllowed = !OSUtil.isTv()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        playbackAllowed = true
    }

    companion object {
        private fun addObserver(activity: AppCompatActivity, tracker: MediaSessionTracker) {
            activity.lifecycle.addObserver(tracker)
        }

        private fun removeObserver(activity: AppCompatActivity, tracker: MediaSessionTracker) {
            activity.lifecycle.removeObserver(tracker)
        }
    }
}
