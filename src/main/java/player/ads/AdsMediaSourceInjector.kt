/*
 * Wraps a content MediaSource in an IMA-backed AdsMediaSource when the entry carries ads, and
 * otherwise returns the content source unchanged. injectAds picks the ad tag, either a URI or an
 * inline response packed into a data URI. createAdsMediaSource then checks the view, swaps the
 * shared loader and builds the wrapper. The singleton keeps one ImaAdsLoader across calls, so each
 * new ads source releases the one before it.
 */
package player.ads

import android.view.ViewGroup
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader

object AdsMediaSourceInjector {

  /** The loader of the last ads source built; the next one releases it. */
  private var adsLoader: ImaAdsLoader? = null

  fun injectAds(
    mediaSource: MediaSource,
    entry: Map<String, Any?>,
    player: Player,
    playerView: ViewGroup?,
    adListener: QuickBrickAdListener? = null
  ): MediaSource {

    val adTagUri = EntryHelpers.getVideoAdsOrEmpty(entry)

    // A non-empty tag URI wins, and the inline ads are read only when it is empty.
    if (adTagUri.isNotEmpty()) {
      val adTagDataSpec = DataSpec.Builder().setUri(adTagUri).build()

      return createAdsMediaSource(adListener, mediaSource, player, playerView, adTagDataSpec)
    }

    // Null or empty inline ads fall through to the elvis, so the content source comes back
    // unwrapped.
    return EntryHelpers.getVideoAds(entry)
      ?.takeIf { it.isNotEmpty() }
      ?.run {
        val adResponse = EntryHelpers.asVMAP(this)
        // The ad response is handed over inline as "text/xml" content
        val adTagDataSpec = DataSpec.Builder().setUri(Util.getDataUriForString("text/xml", adResponse)).build()

        createAdsMediaSource(adListener, mediaSource, player, playerView, adTagDataSpec)
      } ?: mediaSource
  }

  fun createAdsMediaSource(
    adListener: QuickBrickAdListener?,
    mediaSource: MediaSource,
    player: Player,
    playerView: ViewGroup?,
    adTagDataSpec: DataSpec
  ): MediaSource {

    // Both checks log and return the content source unwrapped, because AdsMediaSource needs a view
    // that is also an AdViewProvider.
    if (playerView == null) {
      APLogger.error("PlayerExo", "Ad view is null, can not attach ad loader")
      return mediaSource
    }

    if (playerView !is AdViewProvider) {
      APLogger.error("PlayerExo", "Ad view is not an instance of AdViewProvider, can not attach ad loader")
      return mediaSource
    }

    // Releasing before replacing leaves only the newest loader live.
    this.adsLoader?.release()
    val adsLoader = ImaAdsLoader.Builder(AppContext.get()).apply {
      // With no listener, the loader is built without error or event listeners.
      if (adListener != null) {
        setAdErrorListener(adListener)
        setAdEventListener(adListener)
      }
    }.build()
    this.adsLoader = adsLoader

    adsLoader.setPlayer(player)

    val adMediaSourceFactory = DefaultMediaSourceFactory(AppContext.get())

    // A fresh Any() is passed as the ads id, so no two built sources share one.
    return AdsMediaSource(mediaSource, adTagDataSpec, Any(), adMediaSourceFactory, adsLoader, playerView)
  }

}
