/*
 * Reads fields from an untyped entry map of nested string-keyed maps and lists, and turns them
 * into player inputs: a cover image URL, ad tags, DRM, cookies, text tracks, duration and
 * MediaMetadataCompat. Most getters go through getExtensions, so they return null when
 * "extensions" is absent or is not a HashMap. Ad breaks become VMAP XML: each break is rendered by
 * toAdBreakXml, and its offset is converted by toTimeOffset and formatTime. No state is kept, so
 * the functions can be called in any order.
 */
package com.calletro.quickbrickplayerplugin.helper

import android.support.v4.media.MediaMetadataCompat
import com.calletro.util.APLogger
import java.util.Locale

/**
 * Extensions of Quick-Brick entry
 */
object EntryHelpers {

    /**
     * Returns true only when entry["content"] is a HashMap whose "type" begins with "audio", such
     * as "audio/mp3"; a missing content or type gives false.
     */
    fun isAudioContent(entry: Map<String, *>): Boolean {
        val contentType = (entry["content"] as? HashMap<String, *>)?.get("type") as String?
        return contentType?.startsWith("audio") == true
    }

    /**
     * Extract Uri of cover image
     */
    @JvmStatic
    fun extractCoverImage(entry: Map<String, *>): String? {
        val mediaGroup = entry["media_group"] as? List<*>
        if (mediaGroup.isNullOrEmpty()) return null
        try {
            // Keeps the media_group elements of type "image" and flattens their media_item lists
            // into a key-to-src map. A later duplicate key overwrites an earlier one, and a src
            // that is not a String becomes null.
            val images = mediaGroup.asSequence()
                .mapNotNull { it as? HashMap<*, *> }
                .filter { "image" == it["type"] }
                .mapNotNull { it["media_item"] as? List<HashMap<String, Any>> }
                .flatten()
                .map { it["key"] to it["src"] as? String }
                .toMap()

            // Prefers the "image_base" entry; otherwise it takes the first value in insertion
            // order, which may itself be null.
            return images["image_base"] ?: images.values.firstOrNull()
        } catch (e: Exception) {
            // A cast failure during iteration, such as a malformed media_item, is logged and
            // treated as no image.
            APLogger.error("MediaInfoExtract", "Failed to extract media image from provided entry", e)
            return null
        }
    }

    /**
     * Extract AD Tag
     */
    fun getVideoAdsOrEmpty(source: Map<String, *>): String {
        // Gives "" when extensions are missing or video_ads is not a String, for example when it
        // holds a list of ad breaks.
        return getExtensions(source)?.let { extensions ->
            extensions["video_ads"] as? String
        } ?: ""
    }

    fun getVideoAdsRaw(source: Map<String, *>): String? {
        // Unlike getVideoAdsOrEmpty, this converts any non-null video_ads value with toString, so
        // a list yields its string form.
        return getExtensions(source)?.let { extensions ->
            extensions["video_ads"]?.toString()
        }
    }

    /**
     * Get direct access to ad breaks
     */
    fun getVideoAds(source: Map<String, *>): List<Map<String, *>>? {
        return getExtensions(source)?.let { extensions ->
            extensions["video_ads"] as? List<Map<String, *>>
        }
    }

    /**
     * Extract DRM
     */
    fun getDrm(source: Map<String, *>): HashMap<String, *>? {
        return getExtensions(source)?.let { extensions ->
            extensions["drm"] as? HashMap<String, *>
        }
    }

    /**
     * Extract cookies
     */
    @Suppress("UNCHECKED_CAST")
    fun getCookies(entry: Map<String, *>): Map<String, String>? {
        // An absent cookies value returns null without logging. A Map is passed through unchecked,
        // so its keys and values are not verified as strings.
        return entry["cookies"]?.let { cookies ->
            when (cookies) {
                is Map<*, *> -> cookies as Map<String, String>
                else -> {
                    APLogger.error(
                        "PlayerExo",
                        "cookies are present in media entry, but have type ${cookies.javaClass.canonicalName}, expected: Map"
                    )
                    null
                }
            }
        }
    }

    /**
     * Extract text tracks
     */
    fun getTextTracks(source: Map<String, *>): List<Map<String, String>>? {
        // Walks extensions.text_tracks.tracks and returns null when any level is missing or has
        // another type.
        return getExtensions(source)?.let { extensions ->
            (extensions["text_tracks"] as? Map<*, *>)?.let { tracks ->
                tracks["tracks"] as? List<Map<String, String>>
            }
        }
    }

    fun getExtensions(entry: Map<String, *>): HashMap<String, *>? {
        // Only a HashMap qualifies; any other Map implementation yields null, which in turn makes
        // every extension getter return null.
        return entry["extensions"] as? HashMap<String, *>
    }

    /**
     * Convert list of Ad breaks to Ad VMAP
     */
    fun asVMAP(ads: List<Map<String, *>>): String =
        ads.joinToString(
            "\n",
            "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">",
            "</vmap:VMAP>"
        ) { toAdBreakXml(it) }

    fun toMediaMetadata(entry: Map<String, *>?): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()

        // A null entry produces metadata built from an empty builder.
        entry?.let {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry["title"] as String? ?: "")
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, entry["summary"] as String? ?: "")
            extractCoverImage(entry)?.let { builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it) }
            getDurationMillis(entry)?.let { builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it) }
        }

        return builder.build()
    }

    /**
     * Search for duration time and return it in milliseconds or null
     */
    fun getDurationMillis(entry: Map<String, *>?): Long? {
        // Only a Double duration in seconds qualifies; an Int or Long value fails the cast and
        // yields null.
        val duration = entry?.let { getExtensions(it)?.get("duration") } as? Double
        // The fraction is dropped before scaling, so 12.9 seconds gives 12000.
        return if (duration != null && duration > 0.0) duration.toLong() * 1000 else null
    }

    fun toTimeOffset(offset: Any?): String =
            when (offset) {
                is Number -> formatTime(offset.toInt())
                is String -> {
                    // "postroll" maps to "end", and a numeric string such as "90.5" truncates to
                    // 90, giving 00:01:30.000. Any other string, such as "start", passes through
                    // unchanged.
                    when (offset) {
                        "postroll" -> "end"
                        else -> offset.toFloatOrNull()?.let { formatTime(it.toInt()) } ?: offset
                    }
                }
                else -> formatTime(0)
            }

    /** Creates individual ad breaks template */
    fun toAdBreakXml(adBreak: Map<String, *>): String {
        val offset = adBreak["offset"]
        val adTimeOffset = toTimeOffset(offset)
        // The raw offset's string form is used in the break and source ids, so a null offset gives
        // "break-null" even though its time offset becomes 00:00:00.000.
        val offsetStr = offset.toString()

        // The ad URL is trimmed and wrapped in CDATA; a missing ad_url is written as the text
        // "null".
        return """
               <vmap:AdBreak timeOffset="$adTimeOffset" breakType="linear" breakId="break-$offsetStr">
                   <vmap:AdSource id="ad-$offsetStr-ad-1" allowMultipleAds="true" followRedirects="true">
                       <vmap:AdTagURI templateType="vast3">
                           <![CDATA[ ${adBreak["ad_url"].toString().trim()} ]]>
                       </vmap:AdTagURI>
                   </vmap:AdSource>
               </vmap:AdBreak>
               """.trimIndent()
    }

    /**
     * Splits whole seconds into zero-padded fields with a fixed ".000" fraction, so 3725 gives
     * 01:02:05.000.
     */
    fun formatTime(time: Int): String {
        val hours = String.format(Locale.ENGLISH, "%02d", time / 3600)
        val minutes = String.format(Locale.ENGLISH, "%02d", (time % 3600 / 60))
        val seconds = String.format(Locale.ENGLISH, "%02d", (time % 60))
        return "$hours:$minutes:$seconds.000"
    }
}
