/*
 * Keeps one source under two keys, so a lookup works whether the caller has an entry id or only a
 * URI.
 */
package offline

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource

/**
 * Registry of media available offline, looked up by entry id, then by content URI. A source found
 * here is played instead of the network stream.
 */
object OfflineSources {
    private val byId = HashMap<String, MediaSource>()
    private val byUri = HashMap<Uri, MediaSource>()

    /**
     * Both puts happen under the object's lock, and the getters take the same lock. A lookup
     * therefore never sees one map updated without the other.
     */
    @Synchronized
    fun register(id: String, uri: Uri, source: MediaSource) {
        // Registering an id again replaces its source. A URI registered earlier under that id
        // keeps its own entry.
        byId[id] = source
        byUri[uri] = source
    }

    @Synchronized
    fun getById(id: String): MediaSource? = byId[id]

    @Synchronized
    fun getByUri(uri: Uri): MediaSource? = byUri[uri]
}
