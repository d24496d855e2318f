/*
 * Defines the contract between the player implementation and its callers.
 * QuickBrickDefaultPlayerView attaches a PlayerView with itself as the CombinedEventListener,
 * forwards its props to the setters and opens entries. PlayerQueueNavigator drives ff and rw from
 * the media session. A view attaches before opening entries and detaches when it is released.
 */
package com.calletro.quickbrickplayerplugin.api;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Map;

import player.tracks.PlayerTracksState;

/**
 * The player as the React Native view and the service drive it. Positions and durations are in
 * milliseconds; on live content positions are offsets behind the live edge.
 */
public interface IPlayer {

    /** Playback state reported to the view, one per ExoPlayer {@code STATE_*}. */
    enum PlayerState { IDLE, BUFFERING, READY, ENDED }

    /**
     * Receives the player's events for the attached view. It is also added to the ExoPlayer, so raw
     * {@link Player.Listener} callbacks (errors among them) reach it too.
     */
    interface CombinedEventListener extends Player.Listener {
        /**
         * QuickBrickDefaultPlayerView sends state.name, such as READY, together with playWhenReady
         * to JS.
         */
        void onPlayerStateChanged(boolean playWhenReady, PlayerState state);

        void onTracksChanged(PlayerTracksState tracksState);

        /**
         * The event picks which ad VideoPlayerEvent is sent; the view adds contentPosition to
         * adInfo as currentTime.
         */
        void sendAdEvent(VideoPlayerEvent event, Map<String, Object> adInfo, long contentPosition);

        void onProgressUpdate(long contentPosition, long bufferedPosition, long contentSeekableDuration, long contentDuration, boolean isLive);

        void onSeekStarted(long contentPosition, long newPosition, long contentDuration, long contentSeekableDuration, boolean isLive);

        void sendSeekProcessed(long position, long contentDuration, long contentSeekableDuration, boolean isLive);
    }

    /**
     * QuickBrickDefaultPlayerView reports an IllegalArgumentException from here as an onError
     * event and lets other exceptions through.
     */
    void open(Map<String, Object> entry);

    @Nullable MediaSource getMediaSource();

    void stop();

    @Nullable Map<String, Object> getEntry();

    Object getPlayerImpl();

    void setUserAgent(String userAgent);

    PlayerTracksState getTracksState();

    void selectAudioTrackById(String trackId);

    /** A null or empty id turns subtitles off. */
    void selectTextTrackById(@Nullable String trackId);

    /** A null id returns to automatic selection. */
    void selectVideoTrackById(@Nullable String trackId);

    void enableSubtitles(boolean enable);

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    boolean getPlayWhenReady();

    void release();

    @Nullable String getAdsUrl();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    long getSeekableDuration();

    long getContentSeekableDuration();

    long getContentPosition();

    long getContentDuration();

    boolean isPlaying();

    boolean isPlayingAd();

    boolean isSeeking();

    boolean isCurrentWindowLive();

    void seekTo(long position);

    /**
     * PlayerQueueNavigator passes getSeekStep() here for the media session's skip next and skip
     * previous.
     */
    void ff(long amount);

    void rw(long amount);

    /**
     * QuickBrickDefaultPlayerManager converts the seekStep prop from seconds before calling this.
     */
    void setSeekStep(long step);

    long getSeekStep();

    void setVideoRate(float rate);

    void setAutoplay(boolean autoplay);

    void setMuted(boolean muted);

    void setAudioLanguage(@Nullable String lang);

    void setTextLanguage(@Nullable String lang);

    void enableAutoAudioTrackSelection(boolean enable);

    @Nullable Format getVideoFormat();

    @Nullable MediaSessionCompat getMediaSession();

    /**
     * QuickBrickDefaultPlayerView calls this at creation with its own PlayerView and itself, and
     * calls detach with the same PlayerView in its release.
     */
    void attach(PlayerView playerView, CombinedEventListener eventListener);

    void detach(PlayerView playerView);

    /**
     * When true, QuickBrickDefaultPlayerView leaves playback running while the React host is
     * paused.
     */
    boolean canPlayInBackground();

    void enableNowPlaying(boolean enable);

    void enableLiveSeeking(boolean enable);

    void enableLiveCatchUp(boolean enable);
}
