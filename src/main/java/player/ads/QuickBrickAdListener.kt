/*
 * Turns IMA ad events and errors into VideoPlayerEvent dispatches that carry a flat map of ad
 * data. onAdEvent builds the map with extractAdData, logs it and maps selected event types to
 * player events. onAdError sends the error code name instead. Both end in dispatchEvent, which is
 * open so subclasses can deliver the events.
 */
package player.ads

import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.util.APLogger
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*
import com.google.ads.interactivemedia.v3.api.AdPodInfo

open class QuickBrickAdListener : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

  companion object {
    /**
     * A null ad yields an empty map. The four pod keys are added only when adPodInfo is non-null,
     * so a non-empty map holds either six or ten keys.
     */
    fun extractAdData(ad: Ad?): Map<String, Any?> {
      if (ad == null) return emptyMap()
      val adData = mutableMapOf<String, Any?>(
        "ad_id" to ad.adId,
        "system" to ad.adSystem,
        "ad_type" to ad.contentType,
        "creative" to ad.creativeId,
        "advertiser" to ad.advertiserName,
        "ad_duration" to ad.duration
      )

      val adPodInfo: AdPodInfo = ad.adPodInfo ?: return adData
      adData.putAll(
        mapOf(
          "total_ads" to adPodInfo.totalAds,
          "position" to adPodInfo.adPosition,
          "start_time" to adPodInfo.timeOffset,
          "max_duration" to adPodInfo.maxDuration
        )
      )
      return adData
    }
  }

  override fun onAdError(adErrorEvent: AdErrorEvent) {
    APLogger.error(
      "QuickBrickPlayer",
      "Ad error ${adErrorEvent.error.localizedMessage}",
      adErrorEvent.error
    )

    // The payload holds only the errorCode enum name, not the message logged above.
    val errorData = mapOf("error" to adErrorEvent.error.errorCode.name)
    dispatchEvent(VideoPlayerEvent.onAdError, errorData)
  }

  override fun onAdEvent(adEvent: AdEvent) {
    val adData = extractAdData(adEvent.ad)
    APLogger.getLogger().debug("QuickBrickPlayer", "Ad event ${adEvent.type.name}", adData)

    // Break start/end and content pause/resume both map to onAdBreakBegin and onAdBreakEnd, so
    // receivers can see each twice when IMA emits both. AD_BREAK_FETCH_ERROR is sent as onAdError
    // with ad data rather than an error code, and unlisted types are dropped.
    when (adEvent.type) {
      AD_BREAK_STARTED -> dispatchEvent(VideoPlayerEvent.onAdBreakBegin, adData)
      AD_BREAK_ENDED -> dispatchEvent(VideoPlayerEvent.onAdBreakEnd, adData)
      STARTED -> dispatchEvent(VideoPlayerEvent.onAdBegin, adData)
      COMPLETED -> dispatchEvent(VideoPlayerEvent.onAdEnd, adData)
      AD_BREAK_FETCH_ERROR -> dispatchEvent(VideoPlayerEvent.onAdError, adData)
      CLICKED -> dispatchEvent(VideoPlayerEvent.onAdClicked, adData)
      TAPPED -> dispatchEvent(VideoPlayerEvent.onAdTapped, adData)
      SKIPPED -> dispatchEvent(VideoPlayerEvent.onAdSkipped, adData)
      CONTENT_PAUSE_REQUESTED -> dispatchEvent(VideoPlayerEvent.onAdBreakBegin, adData)
      CONTENT_RESUME_REQUESTED -> dispatchEvent(VideoPlayerEvent.onAdBreakEnd, adData)
      else -> {}
    }
  }

  // Meant to be overridden by subclasses that forward the events
  open fun dispatchEvent(event: VideoPlayerEvent, payload: Map<String, Any?>) {
    throw NullPointerException()
  }
}
