/*
 * Connects one React Native player component to the shared IPlayer. Creation reuses the player
 * held in SharedPlayerViewModel or stores a new PlayerExo there, takes a reference, and attaches
 * the PlayerView with this view as listener; release undoes these steps in reverse. Player
 * callbacks become VideoPlayerEvents for this view's React tag, with milliseconds turned into
 * seconds. A paused React host pauses the player unless it can play in the background.
 */
package com.calletro.quickbrickplayerplugin.react

import android.app.PictureInPictureParams
import android.os.Build
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.quickbrickplayerplugin.playerexo.SharedPlayerViewModel
import com.calletro.util.APLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import player.tracks.PlayerTracksState

/**
 * The React Native player component: hosts an ExoPlayer PlayerView, holds a reference to the shared
 * player from creation until dropped, and sends the player's events to JS (times in seconds).
 */
class QuickBrickDefaultPlayerView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext),
    IPlayer.CombinedEventListener, LifecycleEventListener {

    private val playerView = PlayerView(reactContext).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private val shared = SharedPlayerViewModel.getOrCreate()
    private var pipAllowed = true

    // Created on the main thread (where React Native creates views), before PlayerService may start
    var player: IPlayer? = (shared.playerLiveData.value ?: PlayerExo(reactContext.applicationContext).also { shared.playerLiveData.value = it })
        .also {
            // Paired with shared.release() in release; every view that created or reused the
            // player takes a reference.
            shared.acquire()
            it.attach(playerView, this)
            // Registered so onHostPause can pause playback; release removes it before anything
            // else.
            reactContext.addLifecycleEventListener(this)
        }
        /**
         * Only release sets it to null; after that every player call here and in the manager is
         * skipped.
         */
        private set

    /** The `entry` prop, opened by [openEntry]. */
    var entry: Map<String, Any?>? = null

    /** Opens the entry given since the last call; a bad entry is reported as onError. */
    fun openEntry() {
        val entry = entry ?: return
        // Cleared before opening, so a failed open is not retried and a later update without a new
        // entry does nothing.
        this.entry = null
        try {
            player?.open(entry)
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into onError, carrying the exception's
            // message; other exceptions from open propagate.
            APLogger.error(TAG, "Can not open entry", e)
            send(VideoPlayerEvent.onError, mapOf("error" to e.message))
        }
    }

    fun play() {
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    /** Detaches and gives up this view's reference to the shared player. */
    fun release() {
        reactContext.removeLifecycleEventListener(this)
        player?.detach(playerView)
        player = null
        shared.release()
    }

    fun setPiPAllowed(allowed: Boolean) {
        pipAllowed = allowed
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun enterPiPIfNecessary() {
        val activity = reactContext.currentActivity ?: return
        // Nothing happens when setPiPAllowed disallowed PiP, when the activity is already in PiP,
        // or when no activity is current.
        if (pipAllowed && !activity.isInPictureInPictureMode) {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    /**
     * False below Android N, where picture-in-picture mode does not exist.
     */
    fun isPlayerInPipState() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && reactContext.currentActivity?.isInPictureInPictureMode == true

    override fun onHostResume() {}

    // Audio-only content with a now-playing notification keeps playing in the background
    override fun onHostPause() {
        player?.takeUnless { it.canPlayInBackground() }?.pause()
    }

    override fun onHostDestroy() {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, state: IPlayer.PlayerState) =
        send(VideoPlayerEvent.onPlayerStateChanged, mapOf("playWhenReady" to playWhenReady, "state" to state.name))

    override fun onTracksChanged(tracksState: PlayerTracksState) =
        @Suppress("UNCHECKED_CAST")
        send(VideoPlayerEvent.onTracksChanged, gson.fromJson(gson.toJson(tracksState), Map::class.java) as Map<String, Any?>)

    override fun sendAdEvent(event: VideoPlayerEvent, adInfo: Map<String, Any?>, contentPosition: Long) =
        send(event, adInfo + ("currentTime" to seconds(contentPosition)))

    override fun onProgressUpdate(contentPosition: Long, bufferedPosition: Long, contentSeekableDuration: Long, contentDuration: Long, isLive: Boolean) =
        send(VideoPlayerEvent.onProgressUpdate, times(contentPosition, contentDuration, contentSeekableDuration, isLive) + ("bufferedTime" to seconds(bufferedPosition)))

    override fun onSeekStarted(contentPosition: Long, newPosition: Long, contentDuration: Long, contentSeekableDuration: Long, isLive: Boolean) =
        send(VideoPlayerEvent.onSeekStarted, times(contentPosition, contentDuration, contentSeekableDuration, isLive) + ("seekTime" to seconds(newPosition)))

    override fun sendSeekProcessed(position: Long, contentDuration: Long, contentSeekableDuration: Long, isLive: Boolean) =
        send(VideoPlayerEvent.onSeekProcessed, times(position, contentDuration, contentSeekableDuration, isLive))

    override fun onPlayerError(error: PlaybackException) =
        send(VideoPlayerEvent.onError, mapOf("error" to error.errorCodeName, "message" to error.message))

    private fun times(position: Long, duration: Long, seekableDuration: Long, isLive: Boolean) = mapOf(
        "currentTime" to seconds(position), "duration" to seconds(duration), "seekableDuration" to seconds(seekableDuration), "isLive" to isLive
    )

    /**
     * Dividing by 1000.0 keeps the fraction: 61500 becomes 61.5, not 61.
     */
    private fun seconds(ms: Long) = ms / 1000.0

    private fun send(event: VideoPlayerEvent, data: Map<String, Any?>) {
        // id is this view's React tag, so only this component's JS props receive the event; the
        // name matches the registrationName that QuickBrickDefaultPlayerManager exports.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, event.name, Arguments.makeNativeMap(data))
    }

    companion object {
        private const val TAG = "QuickBrickDefaultPlayerView"
        private val gson = Gson()
    }
}
