/*
 * The player is built with the selector returned by createTrackSelector; attachPlayer then
 * subscribes this object to track changes. Each change is flattened into per-type lists with
 * stable ids and selected positions, stored as the current state and pushed to PlayerExo.
 * Selection calls later look ids up in that stored state and in the player's current track groups.
 * Every parameter change goes through update, which copies the selector's current parameters, so
 * earlier preferences and overrides survive later calls.
 */
package playback

import android.content.Context
import android.util.Pair
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import player.tracks.PlayerTracksState
import player.tracks.TrackInfo

/**
 * Owns the player's track selector: keeps the audio, text and video tracks (with ids JS echoes
 * back) and applies selections by id, language preferences, auto audio and subtitles on/off.
 * Every tracks change is reported to the player.
 */
class TrackManager(
    private val playerExo: PlayerExo,
    private val context: Context,
    private val bandwidthMeter: DefaultBandwidthMeter
) : Player.Listener {

    /**
     * Set only by createTrackSelector; every selection or preference call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    private var player: ExoPlayer? = null
    /**
     * Empty lists with -1 selections stand for "no tracks known" until the first tracks change.
     */
    private var tracksState = PlayerTracksState(emptyList(), emptyList(), emptyList(), -1, -1, -1)
    /**
     * True while a text language was set before any tracks were known; cleared once a non-empty
     * track set is reported.
     */
    private var initialTextProperties = false

    fun createTrackSelector(): TrackSelector {
        // Adaptive selection estimates with the meter the player's data sources report to
        val adaptive = AdaptiveTrackSelection.Factory()
        // The meter argument the selector passes in is ignored; the meter given to the constructor
        // is used instead.
        val factory = ExoTrackSelection.Factory { definitions, _, periodId, timeline ->
            adaptive.createTrackSelections(definitions, bandwidthMeter, periodId, timeline)
        }
        // The selector is kept so that later parameter updates reach the same instance the player
        // uses.
        return DefaultTrackSelector(context, factory).also { trackSelector = it }
    }

    fun attachPlayer(player: ExoPlayer) {
        this.player = player
        // From here on the player calls onTracksChanged whenever its tracks change.
        player.addListener(this)
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Groups of any other type, such as metadata, find no list here and are skipped.
        val lists = mapOf(C.TRACK_TYPE_AUDIO to ArrayList<TrackInfo>(), C.TRACK_TYPE_TEXT to ArrayList(), C.TRACK_TYPE_VIDEO to ArrayList())
        val selections = mutableMapOf(C.TRACK_TYPE_AUDIO to -1, C.TRACK_TYPE_TEXT to -1, C.TRACK_TYPE_VIDEO to -1)
        // The group index counts all groups of every type. With groups video(2 tracks), audio(2),
        // text(1), the audio ids are 1:0 and 1:1 and the text id is 2:0.
        tracks.groups.forEachIndexed { groupIndex, group ->
            val list = lists[group.type] ?: return@forEachIndexed
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                // The value stored is the track's position in the per-type list, not its track
                // index. When several tracks of one type are selected, as in adaptive video, the
                // last one wins.
                if (group.isTrackSelected(trackIndex)) selections[group.type] = list.size
                // The (group, track) pair is what select uses later to find the group in the
                // player's current tracks.
                list += TrackInfo("$groupIndex:$trackIndex", format.label, format.language, format.sampleMimeType, Pair(groupIndex, trackIndex))
            }
        }
        tracksState = PlayerTracksState(
            lists.getValue(C.TRACK_TYPE_AUDIO), lists.getValue(C.TRACK_TYPE_TEXT), lists.getValue(C.TRACK_TYPE_VIDEO),
            selections.getValue(C.TRACK_TYPE_AUDIO), selections.getValue(C.TRACK_TYPE_TEXT), selections.getValue(C.TRACK_TYPE_VIDEO)
        )
        // Text settings given up front are now part of a reported state
        if (!tracks.isEmpty) initialTextProperties = false
        // The flag is cleared before this call, so hasInitialTextProperties already returns false
        // inside PlayerExo's handler.
        playerExo.onTracksChanged(tracksState)
    }

    fun refresh() {
        // Re-reports the player's current tracks; without an attached player it does nothing.
        player?.let { onTracksChanged(it.currentTracks) }
    }

    fun getTracksState(): PlayerTracksState = tracksState

    fun hasInitialTextProperties(): Boolean = initialTextProperties

    fun selectAudioTrackById(trackId: String) = select(C.TRACK_TYPE_AUDIO, tracksState.listAudio, trackId)

    fun selectTextTrackById(trackId: String) = select(C.TRACK_TYPE_TEXT, tracksState.listText, trackId)

    /** A null id returns video to adaptive selection. */
    fun selectVideoTrackById(trackId: String?) = select(C.TRACK_TYPE_VIDEO, tracksState.listVideo, trackId)

    fun setSubtitlesEnabled(enabled: Boolean) = update { setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled) }

    fun setAudioLanguage(lang: String?) = update { setPreferredAudioLanguage(lang) }

    fun setTextLanguage(lang: String?) {
        // The flag is set when no player is attached or the current tracks are empty, and only for
        // a non-null language.
        if (lang != null && player?.currentTracks?.isEmpty != false) initialTextProperties = true
        update { setPreferredTextLanguage(lang) }
    }

    fun setAutoAudioTrackSelection(enabled: Boolean) {
        // Passing false changes nothing; audio overrides are only ever cleared, never added, here.
        if (enabled) update { clearOverridesOfType(C.TRACK_TYPE_AUDIO) }
    }

    private fun select(type: Int, list: List<TrackInfo>, trackId: String?) {
        // A null id removes every override of this type, so the selector picks by its parameters
        // again.
        if (trackId == null) return update { clearOverridesOfType(type) }
        val track = list.firstOrNull { it.id == trackId }
        // The stored group index is looked up in the player's live tracks; a missing player or an
        // out-of-range index gives null.
        val group = track?.let { player?.currentTracks?.groups?.getOrNull(it.index.first) }
        if (track == null || group == null) {
            APLogger.warn(TAG, "Unknown track id $trackId")
            return
        }
        // The override pins one track in that group and replaces any earlier override for the
        // group's track type.
        update { setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track.index.second)) }
    }

    private fun update(change: DefaultTrackSelector.Parameters.Builder.() -> Unit) {
        // Building upon the current parameters keeps every earlier setting. Setting them makes the
        // selector reselect tracks.
        trackSelector.setParameters(trackSelector.buildUponParameters().apply(change))
    }

    companion object {
        private const val TAG = "TrackManager"
    }
}
