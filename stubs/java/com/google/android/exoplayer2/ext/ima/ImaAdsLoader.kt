package com.google.android.exoplayer2.ext.ima

import android.content.Context
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

/**
 * Stand-in for ExoPlayer's IMA extension `ImaAdsLoader` (extension-ima 2.19.1, not served here):
 * the builder and members the app calls. It keeps the ad tag (URL or inline VMAP `data:` URI) and
 * the IMA listeners it was given; no ad service runs behind it, so it reports an ad playback state
 * without ad groups and the content plays.
 */
class ImaAdsLoader private constructor(
    val adErrorListener: AdErrorEvent.AdErrorListener?,
    val adEventListener: AdEvent.AdEventListener?
) : AdsLoader {

    /**
     * Context is ignored here; the real builder keeps the application context for the IMA SDK.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null
        private var adEventListener: AdEvent.AdEventListener? = null

        fun setAdErrorListener(listener: AdErrorEvent.AdErrorListener) = apply { adErrorListener = listener }

        fun setAdEventListener(listener: AdEvent.AdEventListener) = apply { adEventListener = listener }

        fun build() = ImaAdsLoader(adErrorListener, adEventListener)
    }

    var player: Player? = null
        private set

    /** The ad tag of the last start: what would be requested from the ad service. */
    var adTagDataSpec: DataSpec? = null
        private set

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        player = null
        if (lastStarted === this) lastStarted = null
    }

    /**
     * Ignored here; the real loader keeps them to choose the ad MIME types it accepts.
     */
    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener
    ) {
        check(player != null) { "Set player using adsLoader.setPlayer before preparing the player." }
        this.adTagDataSpec = adTagDataSpec
        lastStarted = this
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    /**
     * Ignored here; the real loader marks the failed ad as errored so playback skips it.
     */
    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {}

    companion object {
        /** The loader most recently started by an AdsMediaSource, for runs that look at it. */
        @JvmStatic
        var lastStarted: ImaAdsLoader? = null
            private set
    }
}
