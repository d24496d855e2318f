/*
 * Validates a single track map and wraps its URL in an ExoPlayer single-sample source that
 * downloads the file with the given HTTP factory.
 */
package playback

import android.net.Uri
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * Builds a sidecar text track source from an `extensions.text_tracks.tracks` item
 * (`source`, `type` MIME, `language`, `label`), to be merged with the content.
 */
object AdditionalSourceFactory {

    fun create(track: Map<String, String>, dataSourceFactory: HttpDataSource.Factory): MediaSource? {
        val source = track["source"]
        val type = track["type"]
        // Both keys are required. For example, a map holding only language "en" is logged and
        // yields null, so the caller adds no sidecar track.
        if (source.isNullOrEmpty() || type.isNullOrEmpty()) {
            APLogger.error("AdditionalSourceFactory", "Text track without source or type: $track")
            return null
        }
        // Language and label may be absent; they are then passed as null and the track has no
        // language or label.
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(source))
            .setMimeType(type)
            .setLanguage(track["language"])
            .setLabel(track["label"])
            .build()
        // C.TIME_UNSET tells the source that the track's duration is unknown.
        return SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(subtitle, C.TIME_UNSET)
    }
}
