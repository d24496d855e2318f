/*
 * Wraps an ExoPlayer behind the IPlayer interface: open reads an entry map, picks an offline
 * source or builds an HLS, DASH, progressive or auto-detected source with optional DRM, merges
 * sidecar text tracks, injects ads and prepares playback. attach binds a PlayerView and a combined
 * event listener, which receives state, seek, track, ad and once-a-second progress events; detach
 * undoes it. Live content is addressed as an offset behind the live edge, derived from the
 * timeline's default position and the time since the last timeline update. Player-touching calls
 * go through runOnMainThread, so from other threads they run later. An optional foreground service
 * with a media notification supports background playback.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import player.ads.AdsMediaSourceInjector
import player.ads.QuickBrickAdListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import offline.OfflineSources
import playback.AdditionalSourceFactory
import playback.TrackManager
import support.ConsoleCommandHandler
import support.CustomDashManifestParser
import support.StreamDetector
import player.tracks.PlayerTracksState
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.calletro.util.StringUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Is registered as its own player listener in createPlayer, so the overridden Player.Listener
 * callbacks below track buffering, seeks, suppression and live errors for every prepared source.
 */
class PlayerExo(private val context: Context) : IPlayer, Player.Listener, NotificationMediaControlsHelper.IEntryProvider {
    /**
     * Shared by the track manager and, as transfer listener, by every HTTP data source factory, so
     * downloads feed the bandwidth estimate used for track selection.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    /**
     * Read only when open builds a data source factory, so setUserAgent affects the next open, not
     * a source already playing.
     */
    private var userAgent = Util.getUserAgent(context, OSUtil.getApplicationName())
    /**
     * Declared above player because createPlayer asks it for the track selector and attaches the
     * new player to it.
     */
    private val trackManager = TrackManager(this, context, bandwidthMeter)
    /**
     * Also read by createPlayer to connect the player to the session, so it must be initialized
     * before player.
     */
    private var mediaSession: MediaSessionCompat? = createMediaSession(context)
    private val mediaSessionTracker = MediaSessionTracker()

    /**
     * Built during construction; createPlayer relies on context, trackManager, mediaSession and
     * mediaSessionTracker, all declared above this line.
     */
    private val player: ExoPlayer = createPlayer()
    private var throwOnInvalidEntry = true
    
    /**
     * Set once the initial jump to the live edge has run for the current source;
     * prepareMediaSource clears it so each new source gets one reset.
     */
    private var liveResetDone = false

    /**
     * True while a seek issued during buffering waits for onPlaybackStateChanged to report it
     * done; notifySeekProcessed clears it.
     */
    private var seeking = false
    /**
     * Only stored and returned by getSeekStep; ff and rw take their own amount.
     */
    private var seekStep = 10000L

    /**
     * Filled from the entry's cookies and sent as default request headers by every data source
     * factory built afterwards.
     */
    private var requestHeaders: Map<String, String>? = null
    private var sourceUrl: String? = null
    private var adsUrl: String? = null
    /**
     * The source before text-track merging and ad injection, as returned by getMediaSource.
     */
    private var mediaSource: MediaSource? = null
    private var entry: Map<String, Any?>? = null

    /**
     * Resets per-entry state, then validates the entry and stores its source URL, ads URL and
     * headers through loadSourceFromEntry. The offline lookup runs on the calling thread; building
     * and preparing the source runs on the main thread.
     */
    override fun open(entry: Map<String, Any?>) {
        setEntry(entry)
        // -1 marks that no timeline update has been seen yet for the new entry.
        lastTimelineUpdate = -1L
        resumeAfterSuppression = false
        seeking = false

        loadSourceFromEntry()

        val sourceUri = Uri.parse(sourceUrl)
        val offlineSourceId = entry["id"]
        // Falls back to a lookup by uri when there is no offline source for the id
        val offlineSource: MediaSource? = (if (offlineSourceId != null) {
            OfflineSources.getById(offlineSourceId.toString())
        } else {
            null
        }) ?: OfflineSources.getByUri(sourceUri)

        // Everything that touches the player runs here; called off the main thread, open returns
        // before the source is prepared.
        runOnMainThread {
            val dataSourceFactory = createHttpDataSourceFactory()

            if (offlineSource != null) {
                prepareMediaSource(offlineSource, dataSourceFactory)
            } else {
                // DRM is set up only when the entry carries a non-empty DRM map; offline sources
                // skip this branch entirely.
                val drm = EntryHelpers.getDrm(entry)
                if (drm != null && drm.isNotEmpty()) {
                    val drmSessionManager = createDrmManager(drm, dataSourceFactory)
                    val source = createMediaSource(sourceUri, dataSourceFactory, drmSessionManager)
                    prepareMediaSource(source, dataSourceFactory)
                } else {
                    val source = createMediaSource(sourceUri, dataSourceFactory, null)
                    prepareMediaSource(source, dataSourceFactory)
                }
            }

            // Starts the now-playing service only if it was enabled and is not already running.
            ensureNowPlayingService()
        }
    }

    override fun getMediaSource() = mediaSource

    /**
     * Pauses and removes the notification and service, but keeps the player and media session,
     * unlike release.
     */
    override fun stop() {
        runOnMainThread {
            player.playWhenReady = false
            seeking = false
            NotificationMediaControlsHelper.cancelNotification()
            notificationManager?.setPlayer(null)
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    override fun getEntry() = entry

    fun setEntry(entry: Map<String, Any?>?) {
        this.entry = entry
    }

    override fun getPlayerImpl(): Any {
        return player
    }

    override fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    override fun getTracksState(): PlayerTracksState {
        return trackManager.getTracksState()
    }

    override fun selectAudioTrackById(trackId: String) {
        return trackManager.selectAudioTrackById(trackId)
    }

    /**
     * A null or empty id turns subtitles off, except while the track manager still holds its
     * initial text properties, in which case the command is ignored with a debug log.
     */
    override fun selectTextTrackById(trackId: String?) {
        if (trackId.isNullOrEmpty()) {
            if (trackManager.hasInitialTextProperties()) {
                APLogger.debug(TAG, "Text track off command ignored: initial properties are not yet updated on RN")
                return
            }

            enableSubtitles(false)
        } else {
            trackManager.selectTextTrackById(trackId)
            enableSubtitles(true)
        }
    }

    override fun selectVideoTrackById(trackId: String?) {
        return trackManager.selectVideoTrackById(trackId)
    }

    override fun enableSubtitles(enable: Boolean) {
        trackManager.setSubtitlesEnabled(enable)
        // INVISIBLE rather than GONE keeps the subtitle view's layout in place while hidden.
        playerView?.subtitleView?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            play()
        } else {
            pause()
        }
    }

    /**
     * With catch-up enabled, resuming live content first jumps to the live edge when live seeking
     * is disabled.
     */
    override fun play() {
        runOnMainThread {
            if (liveCatchUpEnabled) {
                seekToLiveEdgeIfNeeded()
            }
            player.playWhenReady = true
        }
    }

    override fun pause() {
        runOnMainThread {
            player.playWhenReady = false
        }
    }

    override fun getPlayWhenReady(): Boolean {
        return player.playWhenReady
    }

    /**
     * Tears down in order: progress timer, console command registration, notification, service,
     * player and finally the media session; the instance cannot play afterwards.
     */
    override fun release() {
        runOnMainThread {
            stopTimeUpdates()
            ConsoleCommands.getInstance().unregister(consoleCommandHandler)
            NotificationMediaControlsHelper.cancelNotification()
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))
            player.release()
            mediaSession?.release()
        }
    }

    override fun getAdsUrl(): String? {
        return adsUrl
    }

    override fun getDuration(): Long {
        return player.duration
    }

    /**
     * For live content this is not a position in the window but the offset behind the live edge
     * computed by livePosition.
     */
    override fun getCurrentPosition(): Long {
        return if (!player.isCurrentWindowLive) {
            player.currentPosition
        } else {
            livePosition
        }
    }

    override fun getBufferedPosition(): Long {
        return player.bufferedPosition
    }

    /**
     * Reports 0 during ads or when the current window cannot be seeked, so callers can hide
     * scrubbing.
     */
    override fun getSeekableDuration(): Long {
        return if (!player.isPlayingAd && player.isCurrentWindowSeekable) {
            player.contentDuration
        } else {
            0
        }
    }

    override fun getContentSeekableDuration(): Long {
        return player.contentDuration
    }

    override fun getContentPosition(): Long {
        return if (!player.isCurrentWindowLive) {
            player.contentPosition
        } else {
            livePosition
        }
    }

    override fun getContentDuration(): Long {
        return player.contentDuration
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun isPlayingAd(): Boolean {
        return player.isPlayingAd
    }

    override fun isSeeking(): Boolean {
        return seeking
    }

    override fun isCurrentWindowLive(): Boolean {
        return player.isCurrentWindowLive
    }

    /**
     * For VOD the position is in milliseconds from the start; for live content with live seeking
     * enabled it is an offset behind the live edge, passed to seekWithinLiveWindow.
     */
    override fun seekTo(position: Long) {
        runOnMainThread {
            APLogger.debug(TAG, "Seeking to " + position)

            if (player.isPlayingAd) {
                APLogger.debug(TAG, "Seeking during ad, ignored")
            } else {
                if (!player.isCurrentWindowLive) {
                    notifySeekStarted(position)
                    player.seekTo(position)
                } else if (!liveSeekEnabled) {
                    APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
                } else {
                    seekWithinLiveWindow(position)
                }
            }
        }
    }

    /**
     * On VOD, moves forward capped at the seekable duration, e.g. position 50000, amount 10000,
     * seekable 55000 gives 55000. On live, moving forward shrinks the offset behind the edge,
     * floored at 0, which seekWithinLiveWindow treats as the live edge.
     */
    override fun ff(amount: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
            return
        }

        if (!player.isCurrentWindowLive) {
            val newPosition = (player.currentPosition + amount).coerceAtMost(seekableDuration)
            seekTo(newPosition)
        } else if (!liveSeekEnabled) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
        } else {
            seekWithinLiveWindow((livePosition - amount).coerceAtLeast(0L))
        }
    }

    /**
     * On VOD, moves back floored at 0. On live, moving back grows the offset behind the edge, e.g.
     * offset 5000 plus amount 10000 gives 15000, capped at the seekable duration.
     */
    override fun rw(amount: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
            return
        }

        if (!player.isCurrentWindowLive) {
            val newPosition = (player.currentPosition - amount).coerceAtLeast(0L)
            seekTo(newPosition)
        } else if (!liveSeekEnabled) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
        } else {
            seekWithinLiveWindow((livePosition + amount).coerceAtMost(seekableDuration))
        }
    }

    override fun setSeekStep(step: Long) {
        seekStep = step
    }

    override fun getSeekStep(): Long {
        return seekStep
    }

    override fun setVideoRate(rate: Float) {
        player.setPlaybackParameters(PlaybackParameters(rate))
    }

    /**
     * Applied as playWhenReady in prepareMediaSource, so it takes effect on the next open.
     */
    override fun setAutoplay(autoplay: Boolean) {
        this.autoplay = autoplay
    }

    /**
     * The second argument to setAudioAttributes controls audio focus handling, so muted playback
     * neither requests audio focus nor reacts to losing it.
     */
    override fun setMuted(muted: Boolean) {
        player.volume = if (muted) 0.0F else 1.0F

        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build(),
            !muted
        )
    }

    override fun setAudioLanguage(lang: String?) {
        return trackManager.setAudioLanguage(lang)
    }

    override fun setTextLanguage(lang: String?) {
        return trackManager.setTextLanguage(lang)
    }

    override fun enableAutoAudioTrackSelection(enable: Boolean) {
        trackManager.setAutoAudioTrackSelection(enable)
    }

    override fun getVideoFormat(): Format? {
        return player.videoFormat
    }

    /**
     * The first time loading stops on live non-ad content after a source is prepared, jumps to the
     * live edge; seekToLiveEdgeIfNeeded does nothing when live seeking is enabled.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        if (!isLoading && isCurrentWindowLive && !isPlayingAd && !liveResetDone) {
            APLogger.info(TAG, "Performing initial live position reset")
            seekToLiveEdgeIfNeeded()
            liveResetDone = true
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Any resume clears the pending resume flag, so a later end of suppression does not
        // restart playback the user paused.
        if (playWhenReady) {
            resumeAfterSuppression = false
        }
    }

    /**
     * Records the raw state for onPositionDiscontinuity, maps it to the app state for the
     * listener, and completes a pending seek once the player leaves buffering.
     */
    override fun onPlaybackStateChanged(state: Int) {
        playbackState = state

        val appState = when (state) {
            ExoPlayer.STATE_IDLE -> IPlayer.PlayerState.IDLE
            ExoPlayer.STATE_BUFFERING -> IPlayer.PlayerState.BUFFERING
            ExoPlayer.STATE_READY -> IPlayer.PlayerState.READY
            ExoPlayer.STATE_ENDED -> IPlayer.PlayerState.ENDED
            else -> throw IllegalArgumentException("Unknown state: " + state)
        }

        eventListener?.onPlayerStateChanged(player.playWhenReady, appState)

        if (seeking) {
            if (ExoPlayer.STATE_BUFFERING != state) {
                notifySeekProcessed()
            }
        }
    }

    /**
     * A transient audio focus loss remembers whether playback was meant to continue; when
     * suppression ends, play is called only if it was.
     */
    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        super.onPlaybackSuppressionReasonChanged(reason)
        APLogger.info(TAG, "OnPlaybackSuppressionReasonChanged: " + reason)

        when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                // resume playback when possible
                if (resumeAfterSuppression) {
                    play()
                }
            }
            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                // playWhenReady here is the getter above, i.e. the player's current value.
                resumeAfterSuppression = playWhenReady
            }
        }
    }

    override fun getMediaSession(): MediaSessionCompat? {
        return mediaSession
    }

    private var playbackState: Int = ExoPlayer.STATE_IDLE

    fun onTracksChanged(tracksState: PlayerTracksState) {
        eventListener?.onTracksChanged(tracksState)
    }

    /**
     * Only behind-live-window errors are handled: the player jumps to the default position and
     * prepares again; other errors get no handling in this method.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            // Fell behind the live window: jump back to the default position and prepare again
            player.seekToDefaultPosition()
            player.prepare()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
    }

    /**
     * A seek that lands while buffering sets seeking so onPlaybackStateChanged reports it later;
     * otherwise it is reported at once with the new position. A discontinuity of another kind
     * during a pending seek completes it only when an ad is playing.
     */
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            if (playbackState == ExoPlayer.STATE_BUFFERING) {
                seeking = true
            } else {
                notifySeekProcessed(newPosition.positionMs)
            }
        } else {
            if (seeking) {
                if (player.isPlayingAd) {
                    notifySeekProcessed()
                }
            }
        }
    }

    /**
     * Timestamps each timeline change so livePosition can add the time elapsed since the window's
     * default position was last refreshed.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        lastTimelineUpdate = SystemClock.elapsedRealtime()
    }

    private var eventListener: IPlayer.CombinedEventListener? = null

    companion object {
        const val TAG = "PlayerExo"

        /**
         * Declares the transport actions the session supports and enables media-button and
         * transport-control handling; no callback is set on the session here.
         */
        fun createMediaSession(context: Context): MediaSessionCompat {
            val actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_REWIND or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SEEK_TO

            val stateBuilder = PlaybackStateCompat.Builder().setActions(actions)
            val mediaSession = MediaSessionCompat(context, "MediaSession")
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            mediaSession.setPlaybackState(stateBuilder.build())
            mediaSession.setCallback(null)
            mediaSession.setActive(true)

            return mediaSession
        }

        /**
         * Includes a stack trace so the off-thread caller can be located in the log.
         */
        fun warnIfNotMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                APLogger.warn(TAG, "Player api executed not from the Main thread " + Throwable().stackTraceToString())
            }
        }

        /**
         * Runs inline on the main thread; elsewhere it logs a warning and posts the block to the
         * main dispatcher, so it executes asynchronously and after the caller returns.
         */
        fun runOnMainThread(block: () -> Unit) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                block()
            } else {
                warnIfNotMainThread()
                GlobalScope.launch(Dispatchers.Main) { block() }
            }
        }
    }
    // --- Public API For PlayerView lifecycle

    private var playerView: PlayerView? = null
    /**
     * Forwards every ad event to the current event listener together with the content position at
     * dispatch time.
     */
    private val adEventListener = object : QuickBrickAdListener() {
        override fun dispatchEvent(event: VideoPlayerEvent, payload: Map<String, Any?>) {
            eventListener?.sendAdEvent(event, payload, contentPosition)
        }
    }
    /**
     * elapsedRealtime of the last timeline change or live seek, or -1 before the first one.
     */
    private var lastTimelineUpdate = -1L
    /**
     * Non-null while the one-second progress subscription is active; startTimeUpdates uses it to
     * avoid a second subscription.
     */
    private var timeUpdateDisposable: Disposable? = null

    /**
     * Calling again with the same view and listener is a no-op. Because the block runs on the main
     * thread, the nested detach runs inline and unbinds the previous view before the new fields
     * are set.
     */
    override fun attach(playerView: PlayerView, eventListener: IPlayer.CombinedEventListener) {
        if (this.playerView == playerView && this.eventListener == eventListener) {
            return
        }

        APLogger.debug(TAG, "Attaching player to view")

        runOnMainThread {
            this.playerView?.let { detach(it) }
            this.playerView = playerView
            this.eventListener = eventListener

            rebindListeners()
        }
    }

    /**
     * Only detaches if the given view is the attached one, so a stale view cannot unbind the
     * current one.
     */
    override fun detach(playerView: PlayerView) {
        runOnMainThread {
            if (playerView == this.playerView) {
                APLogger.debug(TAG, "Detaching player from view")
                unbindPlayerView()
                this.playerView = null
                this.eventListener = null
            }
        }
    }

    /**
     * Wires the listener and view to the player, refreshes tracks so the new listener receives
     * their state, and restarts progress updates.
     */
    private fun rebindListeners() {
        eventListener?.let { player.addListener(it) }
        playerView?.player = player
        playerView?.let { mediaSessionTracker.attachToActivity(it) }

        trackManager.refresh()
        startTimeUpdates()
    }

    /**
     * Uses the current playerView and eventListener, so it must run before detach clears those
     * fields.
     */
    private fun unbindPlayerView() {
        stopTimeUpdates()
        eventListener?.let { player.removeListener(it) }
        playerView?.let { mediaSessionTracker.detachFromActivity(it) }
        playerView?.player = null
    }

    private var autoplay = true
    private var liveSeekEnabled = false
    private var liveCatchUpEnabled = true
    private var nowPlayingEnabled = false
    
    /**
     * Set on transient audio focus loss when playback was wanted, read when suppression ends.
     */
    private var resumeAfterSuppression: Boolean = false

    private var notificationManager: PlayerNotificationManager? = null
    /**
     * Receives notifications posted by the notification manager; set through
     * setNotificationListener.
     */
    private var notificationListener: PlayerNotificationManager.NotificationListener? = null
    /**
     * Registered at construction and unregistered only in release.
     */
    private val consoleCommandHandler = ConsoleCommandHandler(this).also {
        ConsoleCommands.getInstance().register(it)
    }
    /**
     * Seek increments for the player's own seek-forward and seek-back commands are fixed at 10000
     * ms. Audio focus handling starts off and is switched by setMuted.
     */
    private fun createPlayer(): ExoPlayer {
        warnIfNotMainThread()

        val exoPlayer = ExoPlayer.Builder(context, DefaultRenderersFactory(context))
                .setTrackSelector(trackManager.createTrackSelector())
                .setSeekBackIncrementMs(10000L)
                .setSeekForwardIncrementMs(10000L)
                .build()
        mediaSession?.let {
            val connector = MediaSessionConnector(it)
            connector.setPlayer(mediaSessionTracker.wrapPlayer(exoPlayer))
            // Metadata for the session comes from the current entry each time the connector asks,
            // so setEntry changes what the session shows.
            connector.setMediaMetadataProvider { toMediaMetadata(this, it) }
            connector.setQueueNavigator(PlayerQueueNavigator(this))
        }

        exoPlayer.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build(), false)
        exoPlayer.addListener(this)
        // Set true here, but prepareMediaSource overrides it with autoplay for each source.
        exoPlayer.playWhenReady = true

        trackManager.attachPlayer(exoPlayer);

        return exoPlayer
    }

    /**
     * Returns null when the DRM map has no license_url. When extensions carry custom_data, it is
     * sent as the customdata header on every license request, with or without an integration type.
     * Multi-session is disabled.
     */
    private fun createDrmSessionManager(uuid: UUID, drm: Map<String, *>?, dataSourceFactory: HttpDataSource.Factory): DefaultDrmSessionManager? {
        val serverUrl = drm?.get("license_url")
        if (serverUrl == null) {
            APLogger.error(TAG, "Missing ksm_server_url key")
            return null
        }

        val drmCallback = HttpMediaDrmCallback(serverUrl.toString(), dataSourceFactory)

        val extensions = drm?.get("extensions") as? Map<String, Any>
        if (extensions != null) {
            val customData = extensions["custom_data"] as String?
            val integration = extensions["integration"] as String?
            if (customData != null) {
                if (integration.isNullOrEmpty()) {
                    APLogger.error(TAG, "DRM integration type is missing, but custom_data is present, assuming KeyOS")
                }
                drmCallback.setKeyRequestProperty("customdata", customData)
            }
        }

        val drmProvider = ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(uuid))

        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(uuid, drmProvider)
            .setMultiSession(false)
            .build(drmCallback)
    }

    private fun toMediaMetadata(exo: PlayerExo, player: Player): MediaMetadataCompat =
        EntryHelpers.toMediaMetadata(exo.getEntry())

    /**
     * Emits progress once a second on the main thread, only while content is playing, no ad is
     * running and no seek is pending.
     */
    private fun startTimeUpdates() {
        val disposable = timeUpdateDisposable
        if (disposable != null && !disposable.isDisposed) {
            return
        }
        
        timeUpdateDisposable =
            Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter { player.isPlaying && !player.isPlayingAd && !isSeeking }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    eventListener?.onProgressUpdate(
                        contentPosition,
                        bufferedPosition,
                        contentSeekableDuration,
                        contentDuration,
                        isCurrentWindowLive
                    )
                }
    }

    /**
     * Clears the field before disposing so startTimeUpdates sees no active subscription
     * afterwards.
     */
    private fun stopTimeUpdates() {
        val value = timeUpdateDisposable
        if (value != null) {
            timeUpdateDisposable = null
            value.dispose()
        }
    }

    /**
     * Defaults to false when the plugin configuration or its stop_playback_on_task_removal key is
     * missing.
     */
    fun shouldStopPlaybackOnTaskRemoval(): Boolean {
        val configuration = QuickBrickPlayerPlugin.getPluginConfiguration()
        var stopPlayback = false
        if (configuration != null) {
            val value = configuration["stop_playback_on_task_removal"]
            if (value != null) {
                stopPlayback = StringUtil.booleanValue(value)
            }
        }
        return stopPlayback
    }

    /**
     * Background playback requires a non-TV device, no video format (audio-only) and an active
     * notification manager.
     */
    override fun canPlayInBackground(): Boolean {
        return !OSUtil.isTv() && videoFormat == null && notificationManager != null
    }

    /**
     * Enabling starts the service and notification if none exists; disabling cancels the
     * notification and drops the manager.
     */
    override fun enableNowPlaying(enable: Boolean) {
        nowPlayingEnabled = enable
        if (enable) {
            if (notificationManager == null) {
                ensureNowPlayingService()
            }
            return
        }

        if (notificationManager != null) {
            NotificationMediaControlsHelper.cancelNotification()
            notificationManager?.setPlayer(null)
            notificationManager = null
        }
    }

    /**
     * Returns early if a manager already exists, now-playing is disabled or the session is
     * missing. On Android O and above the service is started as a foreground service.
     */
    private fun ensureNowPlayingService() {
        if (notificationManager != null || !nowPlayingEnabled) {
            return
        }

        val mediaSession = mediaSession
        if (mediaSession == null) {
            return
        }

        val playerServiceIntent = Intent(context.applicationContext, PlayerService::class.java)

        // Posted notifications are forwarded to notificationListener; a user dismissal pauses
        // playback and tears down the notification and service.
        val handler = object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                notificationListener?.onNotificationPosted(notificationId, notification, ongoing)
            }

            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (dismissedByUser) {
                    pause()
                    NotificationMediaControlsHelper.cancelNotification()

                    notificationManager?.setPlayer(null)
                    notificationManager = null

                    context.stopService(playerServiceIntent)
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(playerServiceIntent)
        } else {
            context.startService(playerServiceIntent)
        }

        val notificationManager = NotificationMediaControlsHelper.createNotification(this, context, mediaSession, handler)
        notificationManager.setPlayer(player)
        this.notificationManager = notificationManager
    }

    fun setNotificationListener(listener: PlayerNotificationManager.NotificationListener) {
        this.notificationListener = listener
        // Posts again through the new listener, over the service's placeholder notification
        notificationManager?.invalidate()
    }

    /**
     * Disabling live seeking jumps live content back to the live edge.
     */
    override fun enableLiveSeeking(enable: Boolean) {
        liveSeekEnabled = enable

        if (!enable) {
            seekToLiveEdgeIfNeeded()
        }
    }

    /**
     * Enabling catch-up jumps to the live edge, but only when live seeking is disabled.
     */
    override fun enableLiveCatchUp(enable: Boolean) {
        liveCatchUpEnabled = enable

        if (enable) {
            seekToLiveEdgeIfNeeded()
        }
    }

    /**
     * Widevine is chosen when both schemes are present; the !! throws if getMap returns null for
     * the chosen key.
     */
    private fun createDrmManager(drm: Map<String, *>, dataSourceFactory: HttpDataSource.Factory): DefaultDrmSessionManager? {
        return when {
            drm.containsKey("widevine") -> createDrmSessionManager(C.WIDEVINE_UUID, getMap(drm, "widevine")!!, dataSourceFactory)
            drm.containsKey("playready") -> createDrmSessionManager(C.PLAYREADY_UUID, getMap(drm, "playready")!!, dataSourceFactory)
            else -> {
                APLogger.error(TAG, "No known DRM schemes in " + drm.keys.joinToString())
                return null
            }
        }
    }

    /**
     * The content type from the entry's content map guides detection, checked as HLS, then DASH
     * with a custom manifest parser, then progressive, else AutoStreamFactory.
     */
    private fun createMediaSource(uri: Uri, dataSourceFactory: HttpDataSource.Factory, drmSessionManager: DefaultDrmSessionManager?): MediaSource {
        val contentType = getEntry()?.let { getMap(it, "content") }?.get("type") as? String
        val url = uri.toString()

        val factory: MediaSource.Factory = when {
            StreamDetector.isHls(url, contentType) -> HlsMediaSource.Factory(dataSourceFactory)
            StreamDetector.isDash(url, contentType) -> DashMediaSource.Factory(dataSourceFactory).apply {
                setManifestParser(CustomDashManifestParser())
            }
            StreamDetector.isProgressive(uri, contentType) -> ProgressiveMediaSource.Factory(dataSourceFactory)
            else -> AutoStreamFactory(dataSourceFactory)
        }

        if (drmSessionManager != null) {
            // The provider returns the same manager for every media item this factory creates.
            factory.setDrmSessionManagerProvider { drmSessionManager }
        }

        return factory.createMediaSource(MediaItem.fromUri(uri))
    }

    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        val factory = DefaultHttpDataSource.Factory().apply {
            setUserAgent(userAgent)
            setTransferListener(bandwidthMeter)
        }

        val requestHeaders = requestHeaders
        if (requestHeaders != null) {
            // toMap copies the headers, so later changes to requestHeaders do not affect this
            // factory.
            factory.setDefaultRequestProperties(requestHeaders.toMap())
        }
        return factory
    }

    /**
     * Stores the unmerged source for getMediaSource, re-arms the initial live reset, then wraps
     * the source with text tracks and ads before preparing. The entry must be set, or the !!
     * throws.
     */
    private fun prepareMediaSource(mediaSource: MediaSource, dataSourceFactory: HttpDataSource.Factory) {
        this.mediaSource = mediaSource
        liveResetDone = false

        val multiplexedMediaSource = mergeAdditionalSources(mediaSource, dataSourceFactory)

        val entry = entry!!
        val adMediaSource = AdsMediaSourceInjector.injectAds(
            multiplexedMediaSource,
            entry,
            player,
            playerView,
            adEventListener
        )

        player.setMediaSource(adMediaSource)
        player.prepare()
        player.playWhenReady = autoplay
    }

    /**
     * The main source goes first in the merge; text tracks the factory returns null for are
     * dropped, e.g. three tracks with one unsupported gives MergingMediaSource(main, track1,
     * track2). With no usable tracks the source is returned unchanged.
     */
    private fun mergeAdditionalSources(mediaSource: MediaSource, dataSourceFactory: HttpDataSource.Factory): MediaSource {
        val entry = entry!!
        val textTracks = EntryHelpers.getTextTracks(entry)

        if (textTracks.isNullOrEmpty()) {
            return mediaSource
        }

        val additionalMediaSources = textTracks.mapNotNull { AdditionalSourceFactory.create(it, dataSourceFactory) }
            .toMutableList()

        if (!additionalMediaSources.isEmpty()) {
            additionalMediaSources.add(0, mediaSource)
            return MergingMediaSource(*additionalMediaSources.toTypedArray())
        }

        return mediaSource
    }

    /**
     * Requires an entry, a content map and a non-empty src; each failure is logged and, when
     * throwOnInvalidEntry is set, thrown, otherwise the previous source fields stay in place.
     */
    private fun loadSourceFromEntry() {
        val entry = getEntry()
        if (entry == null) {
            APLogger.error(TAG, "null entry passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null entry passed to the player")
            return
        }

        val content = getMap(entry, "content")
        if (content == null) {
            APLogger.error(TAG, "null entry content passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null entry content passed to the player")
            return
        }

        val src = getString(content, "src")
        if (src == null || src.isEmpty()) {
            APLogger.error(TAG, "null or empty src url passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null or empty src url passed to the player")
            return
        }

        APLogger.getLogger().info(TAG, "Loading source: " + src, getEntry())

        this.sourceUrl = src
        this.adsUrl = EntryHelpers.getVideoAdsRaw(entry)
        requestHeaders = EntryHelpers.getCookies(entry)
    }

    /**
     * Only acts on live content with live seeking disabled.
     */
    private fun seekToLiveEdgeIfNeeded() {
        if (!liveSeekEnabled && player.isCurrentWindowLive) {
            APLogger.debug(TAG, "Seeking live content to live edge")
            player.seekToDefaultPosition()
        }
    }

    /**
     * Seeks within the live window, accounting catch up position
     */
    private fun seekWithinLiveWindow(position: Long) {
        // An offset of 0 means the live edge itself, so the default position is used.
        if (position == 0L) {
            player.seekToDefaultPosition()
        } else {
            val window = Timeline.Window()
            player.getCurrentTimeline().getWindow(0, window)

            notifySeekStarted(position)

            // Converts the offset to a window position, e.g. default position 30000 and offset
            // 10000 gives seekTo(20000).
            player.seekTo(window.defaultPositionMs - position)
        }

        // Restarts the elapsed-time term of livePosition so the reported offset matches the seek
        // target.
        lastTimelineUpdate = SystemClock.elapsedRealtime()
    }

    /**
     * Offset behind the live edge: default position plus time since the last timeline update minus
     * the current position, floored at 0. E.g. default 30000, 2000 ms since update, current 22000
     * gives 10000.
     */
    private val livePosition: Long
        get() {
            val window = Timeline.Window()
            player.getCurrentTimeline().getWindow(0, window)

            APLogger.verbose(TAG, "content position: " + player.contentPosition +
                    ", current position: " + player.currentPosition +
                    ", duration: " + player.duration +
                    ", default position: " + window.defaultPositionMs)

            val timeSinceUpdate = SystemClock.elapsedRealtime() - lastTimelineUpdate
            val livePosition = window.defaultPositionMs + timeSinceUpdate - player.currentPosition
            return livePosition.coerceAtLeast(0L)
        }

    private fun notifySeekStarted(newPosition: Long) {
        eventListener?.onSeekStarted(contentPosition, newPosition, contentDuration, contentSeekableDuration, isCurrentWindowLive)
    }

    /**
     * Clears the pending-seek flag and falls back to the player's content position when no
     * position is given.
     */
    private fun notifySeekProcessed(position: Long? = null) {
        seeking = false

        val position = position ?: player.contentPosition
        APLogger.debug(TAG, "onSeekProcessed: " + position)
        eventListener?.sendSeekProcessed(position, player.contentDuration, contentSeekableDuration, player.isCurrentWindowLive)
    }
}
