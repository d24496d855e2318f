/*
 * Registers the player component with React Native. createViewInstance builds a
 * QuickBrickDefaultPlayerView, each @ReactProp setter forwards one prop to the view's player, and
 * onAfterUpdateTransaction then opens any new entry. Dropping the view releases it, so its
 * reference to the shared player is given back. The setters use view.player?, so once the view is
 * released they do nothing.
 */
package com.calletro.quickbrickplayerplugin.react

import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Exposes QuickBrickDefaultPlayerView to JS as "QuickBrickDefaultPlayer": the entry and the player
 * settings as props, the VideoPlayerEvents as direct events.
 */
class QuickBrickDefaultPlayerManager : SimpleViewManager<QuickBrickDefaultPlayerView>() {
    override fun getName() = "QuickBrickDefaultPlayer"

    override fun createViewInstance(reactContext: ThemedReactContext) = QuickBrickDefaultPlayerView(reactContext)

    override fun onDropViewInstance(view: QuickBrickDefaultPlayerView) {
        super.onDropViewInstance(view)
        // Without this the view would keep its shared player reference and its lifecycle listener
        // after JS removed it.
        view.release()
    }

    // The entry opens once all props of the update are applied (autoplay among them)
    override fun onAfterUpdateTransaction(view: QuickBrickDefaultPlayerView) {
        super.onAfterUpdateTransaction(view)
        // openEntry returns early when no new entry prop arrived in this update, so other prop
        // changes never reopen the current entry.
        view.openEntry()
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        VideoPlayerEvent.values().associate { it.name to mapOf("registrationName" to it.name) }

    @ReactProp(name = "autoplay", defaultBoolean = true)
    fun setAutoplay(view: QuickBrickDefaultPlayerView, autoplay: Boolean) {
        view.player?.setAutoplay(autoplay)
    }

    @ReactProp(name = "muted")
    fun setMuted(view: QuickBrickDefaultPlayerView, muted: Boolean) {
        view.player?.setMuted(muted)
    }

    @ReactProp(name = "rate", defaultFloat = 1f)
    fun setRate(view: QuickBrickDefaultPlayerView, rate: Float) {
        view.player?.setVideoRate(rate)
    }

    @ReactProp(name = "seekStep", defaultDouble = 10.0)
    fun setSeekStep(view: QuickBrickDefaultPlayerView, seconds: Double) {
        // seekStep comes from JS in seconds, 10.0 by default, and is stored in milliseconds.
        view.player?.setSeekStep(QuickBrickDefaultPlayerModule.toMillis(seconds))
    }

    @ReactProp(name = "userAgent")
    fun setUserAgent(view: QuickBrickDefaultPlayerView, userAgent: String?) {
        // A null user agent is ignored and the earlier one stays, whereas the language setters
        // pass null on.
        userAgent?.let { view.player?.setUserAgent(it) }
    }

    @ReactProp(name = "audioLanguage")
    fun setAudioLanguage(view: QuickBrickDefaultPlayerView, lang: String?) {
        view.player?.setAudioLanguage(lang)
    }

    @ReactProp(name = "textLanguage")
    fun setTextLanguage(view: QuickBrickDefaultPlayerView, lang: String?) {
        view.player?.setTextLanguage(lang)
    }

    @ReactProp(name = "autoAudioTrackSelection", defaultBoolean = true)
    fun setAutoAudio(view: QuickBrickDefaultPlayerView, enable: Boolean) {
        view.player?.enableAutoAudioTrackSelection(enable)
    }

    @ReactProp(name = "subtitlesEnabled", defaultBoolean = true)
    fun setSubtitles(view: QuickBrickDefaultPlayerView, enable: Boolean) {
        view.player?.enableSubtitles(enable)
    }

    @ReactProp(name = "videoTrackId")
    fun setVideoTrack(view: QuickBrickDefaultPlayerView, id: String?) {
        view.player?.selectVideoTrackById(id)
    }

    @ReactProp(name = "liveSeekingEnabled")
    fun setLiveSeeking(view: QuickBrickDefaultPlayerView, enable: Boolean) {
        view.player?.enableLiveSeeking(enable)
    }

    @ReactProp(name = "liveCatchUpEnabled", defaultBoolean = true)
    fun setLiveCatchUp(view: QuickBrickDefaultPlayerView, enable: Boolean) {
        view.player?.enableLiveCatchUp(enable)
    }

    @ReactProp(name = "nowPlayingEnabled")
    fun setNowPlaying(view: QuickBrickDefaultPlayerView, enable: Boolean) {
        view.player?.enableNowPlaying(enable)
    }

    @ReactProp(name = "entry")
    fun setEntry(view: QuickBrickDefaultPlayerView, entry: ReadableMap?) {
        // toHashMap turns the ReadableMap into a plain map; a null entry leaves nothing to open.
        view.entry = entry?.toHashMap()
    }

    companion object {
        @JvmStatic
        fun isInForeground(context: ReactApplicationContext) = context.lifecycleState == LifecycleState.RESUMED
    }
}
