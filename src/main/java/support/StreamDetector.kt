/*
 * Answers three yes/no questions about a stream from a MIME hint and the URL's file extension,
 * each check running without any network access.
 */
package support

import android.net.Uri

/**
 * Tells the stream type from the content MIME type hint or the URL's extension. Only a positive
 * signal counts; anything unknown is left to the probing factory.
 */
object StreamDetector {
    private val progressiveExtensions = setOf("mp4", "m4a", "m4v", "mp3", "aac", "wav", "webm", "mkv", "ts", "ogg")

    fun isHls(url: String, contentType: String?): Boolean =
        contentType.hasMime("mpegurl") || extension(Uri.parse(url)) == "m3u8"

    fun isDash(url: String, contentType: String?): Boolean =
        contentType.hasMime("dash+xml") || extension(Uri.parse(url)) == "mpd"

    fun isProgressive(uri: Uri, contentType: String?): Boolean =
        contentType.hasMime("video/") || contentType.hasMime("audio/") || extension(uri) in progressiveExtensions

    /**
     * Case-insensitive substring match, so both "application/x-mpegURL" and
     * "application/vnd.apple.mpegurl" count as HLS.
     */
    private fun String?.hasMime(part: String) = this?.lowercase()?.contains(part) == true

    /**
     * The extension comes from the last path segment, so a query string does not affect it. A path
     * ending in master.M3U8 gives "m3u8"; a segment without a dot gives "", which matches nothing.
     */
    private fun extension(uri: Uri) = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
}
