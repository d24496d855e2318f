/*
 * Wraps each media item in a source that picks the real DASH, HLS or progressive source only when
 * it is prepared, by opening the item's URI over HTTP and reading its Content-Type header or,
 * failing that, peeking at the first bytes. The outer factory holds the settings (HTTP data source
 * factory, DRM, load error policy, tag) and the last chosen factory, which is shared by every
 * AutoMediaSource it creates. Until prepareSource creates the delegate, listener and release calls
 * are queued and replayed afterwards. Callers are wrapped so the delegate reports timelines as the
 * wrapping source.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.os.Handler
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener
import java.nio.charset.Charset

internal class AutoStreamFactory(private val defaultDataSourceFactory: HttpDataSource.Factory) : MediaSource.Factory {
  // <editor-fold desc="Overrides">

  override fun getSupportedTypes(): IntArray {
    // C.TYPE_OTHER covers the progressive fallback chosen when neither header nor peek identifies
    // a manifest.
    return intArrayOf(C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER)
  }

  /**
   * Stored only; it is applied to the chosen factory in prepareSource, so it must be set before a
   * source is prepared.
   */
  private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
  override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
    this.drmSessionManagerProvider = drmSessionManagerProvider
    return this
  }

  private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null
  override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
    return this
  }

  // </editor-fold>

  // <editor-fold desc="Not part of MediaSource.Factory">

  private var dataSourceFactoryOverride: HttpDataSource.Factory? = null
  /** The override, once set, serves the probe and the chosen source. */
  private val httpDataSourceFactory get() = dataSourceFactoryOverride ?: defaultDataSourceFactory
  /**
   * Passing null clears the override and returns to the constructor's factory.
   */
  fun setDataSourceFactory(dataSourceFactory: HttpDataSource.Factory?): MediaSource.Factory {
    this.dataSourceFactoryOverride = dataSourceFactory
    return this
  }

  private var drmConfig: DrmSessionManager? = null
  /**
   * Applied as a provider that returns this same manager for every item; a provider set through
   * setDrmSessionManagerProvider is applied afterwards and wins when both are set.
   */
  fun setDrmConfig(drmConfig: DrmSessionManager?): MediaSource.Factory {
    this.drmConfig = drmConfig
    return this
  }

  private var pendingTag: String? = null
  /**
   * Applied as the MediaItem tag when a source is prepared, so it affects every source prepared
   * while it is set.
   */
  fun setPendingTag(tag: String?): MediaSource.Factory {
    pendingTag = tag
    return this
  }

  // </editor-fold>

  // <editor-fold desc="Implementation">

  inner class AutoMediaSource(private val mediaItem: MediaItem) : MediaSource {
    private var delegate: MediaSource? = null
    /**
     * Holds calls made before the delegate exists, in arrival order, so they can be replayed once
     * it does.
     */
    private val pendingActions = ArrayList<() -> Unit?>()

    private fun runOrQueue(call: () -> Unit?) {
      if (delegate == null) {
        // Run again once the delegate media source was created
        pendingActions += call
      } else {
        call()
      }
    }

    // The delegate reports to callers as this source: callers such as MergingMediaSource match
    // their children by identity.
    private val callers = HashMap<MediaSourceCaller, MediaSourceCaller>()
    /**
     * getOrPut returns the same wrapper for the same caller, so enable, disable and releaseSource
     * pass the delegate the exact instance it got at prepare time; a fresh lambda each time would
     * not match.
     */
    private fun wrap(caller: MediaSourceCaller) =
      callers.getOrPut(caller) { MediaSourceCaller { _, timeline -> caller.onSourceInfoRefreshed(this, timeline) } }

    override fun getMediaItem(): MediaItem {
      return mediaItem
    }

    override fun prepareSource(caller: MediaSourceCaller, mediaTransferListener: TransferListener?, playerId: PlayerId) {
      // Opening the connection is blocking network I/O on the thread that calls prepareSource.
      val httpDataSource = httpDataSourceFactory.createDataSource()
      try {
        mediaItem.localConfiguration?.uri?.let { uri ->
          val length = httpDataSource.open(DataSpec.Builder().setUri(uri).build()).toInt()

          // Matching is by case-sensitive substring of the first header value:
          // "application/dash+xml; charset=utf-8" selects DASH, while "application/x-mpegURL"
          // matches neither HLS test and goes to peeking, which still finds #EXTM3U.
          factory =
            httpDataSource.responseHeaders["Content-Type"]?.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { contentType ->
              when {
                "x-mpegurl" in contentType -> HlsMediaSource.Factory(httpDataSourceFactory)

                @Suppress("SpellCheckingInspection") // Different type of HLS lacking the "x"
                "application/vnd.apple.mpegurl" in contentType -> HlsMediaSource.Factory(httpDataSourceFactory)

                "dash+xml" in contentType -> DashMediaSource.Factory(httpDataSourceFactory)
                else -> {
                  APLogger.error(LOG_TAG, "Content-Type $contentType is not explicitly handled, peeking the stream")
                  detectSourceFactory(length, httpDataSource)
                }
              }
            }
              ?: run {
                APLogger.error(LOG_TAG, "Could not determine stream format $uri, peeking the stream")
                detectSourceFactory(length, httpDataSource)
              }
        }
      } finally {
        // Detection reads from the open connection, so it must finish inside the try before the
        // connection is closed here.
        httpDataSource.close()
      }

      factory.apply {
        drmConfig?.also { drm ->
          setDrmSessionManagerProvider { drm }
        }
        drmSessionManagerProvider?.also {
          setDrmSessionManagerProvider(it)
        }
        loadErrorHandlingPolicy?.also {
          setLoadErrorHandlingPolicy(it)
        }

        // The delegate is created from the factory chosen for this item; pendingTag, when set,
        // replaces the item's tag.
        delegate = createMediaSource(pendingTag?.let { mediaItem.buildUpon().setTag(it).build() } ?: mediaItem)
        // Queued calls run in order before the delegate is prepared, so listeners added early see
        // its preparation events.
        pendingActions.forEach { it() }
        pendingActions.clear()
        // The wrapped caller makes the delegate's timeline reach the original caller as coming
        // from this source.
        delegate?.prepareSource(wrap(caller), mediaTransferListener, playerId)
      }
    }

    /**
     * Reads at most DEFAULT_MANIFEST_PEEK_LENGTH bytes. A 100-byte response reads 100 bytes, and a
     * 10 MB one or one of unknown length reads 256. Any exception while peeking falls back to
     * progressive.
     */
    private fun detectSourceFactory(length: Int, dataSource: HttpDataSource): MediaSource.Factory {
      return try {
        // Read the manifest header to guess the type
        val contents = ByteArray(if (length == C.LENGTH_UNSET) DEFAULT_MANIFEST_PEEK_LENGTH else length.coerceAtMost(DEFAULT_MANIFEST_PEEK_LENGTH))
        dataSource.read(contents, 0, contents.size)

        // A response shorter than the buffer leaves trailing zero bytes, which do not affect the
        // substring tests below.
        val text = contents.toString(Charset.defaultCharset())
        when {
          // HLS (m3u) manifests
          text.contains("#EXTM3U", ignoreCase = true) -> HlsMediaSource.Factory(httpDataSourceFactory)
          // DASH (mpd) manifests
          text.contains("<MPD", ignoreCase = true) -> DashMediaSource.Factory(httpDataSourceFactory)
          // Fallback to progressive
          else -> {
            APLogger.error(LOG_TAG, "Could not determine stream format, falling back to ProgressiveMediaSource")
            ProgressiveMediaSource.Factory(httpDataSourceFactory)
          }
        }
      } catch (e: Exception) {
        APLogger.error(LOG_TAG, "Error while peeking the stream, falling back to ProgressiveMediaSource", e)
        ProgressiveMediaSource.Factory(httpDataSourceFactory)
      }
    }

    override fun maybeThrowSourceInfoRefreshError() {
      delegate?.maybeThrowSourceInfoRefreshError()
    }

    /**
     * Requires prepareSource to have run; before that the delegate is null and this throws.
     */
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
      return delegate!!.createPeriod(id, allocator, startPositionUs)
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
      delegate?.releasePeriod(mediaPeriod)
    }

    override fun releaseSource(caller: MediaSourceCaller) {
      runOrQueue {
        delegate?.releaseSource(wrap(caller))
      }
    }

    /**
     * Unlike the listener and release calls, enable and disable are not queued and do nothing
     * before the delegate exists.
     */
    override fun enable(caller: MediaSourceCaller) {
      delegate?.enable(wrap(caller))
    }

    override fun disable(caller: MediaSourceCaller) {
      delegate?.disable(wrap(caller))
    }

    override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
      runOrQueue {
        delegate?.addEventListener(handler, eventListener)
      }
    }

    override fun removeEventListener(eventListener: MediaSourceEventListener) {
      runOrQueue {
        delegate?.removeEventListener(eventListener)
      }
    }

    override fun addDrmEventListener(handler: Handler, eventListener: DrmSessionEventListener) {
      runOrQueue {
        delegate?.addDrmEventListener(handler, eventListener)
      }
    }

    override fun removeDrmEventListener(eventListener: DrmSessionEventListener) {
      runOrQueue {
        delegate?.removeDrmEventListener(eventListener)
      }
    }
  }

  override fun createMediaSource(mediaItem: MediaItem): MediaSource {
    return AutoMediaSource(mediaItem)
  }

  /**
   * One field for all AutoMediaSource instances: each prepareSource overwrites it with the factory
   * it chose.
   */
  private lateinit var factory: MediaSource.Factory

  // </editor-fold>

  companion object {
    private const val LOG_TAG = "AutoStreamFactory"
    /**
     * Bytes read when sniffing for #EXTM3U or <MPD; enough for a manifest header.
     */
    private const val DEFAULT_MANIFEST_PEEK_LENGTH = 256
  }
}
