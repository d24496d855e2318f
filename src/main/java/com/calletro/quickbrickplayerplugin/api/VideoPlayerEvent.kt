/*
 * QuickBrickDefaultPlayerManager registers every value as a direct event and
 * QuickBrickDefaultPlayerView sends them, so renaming one changes the JS prop.
 */
package com.calletro.quickbrickplayerplugin.api

/**
 * Events the player view sends to JS; the value's name is the React Native event name.
 */
@Suppress("EnumEntryName")
enum class VideoPlayerEvent {
    onPlayerStateChanged,
    onProgressUpdate,
    onSeekStarted,
    onSeekProcessed,
    onTracksChanged,
    onError,
    onAdBreakBegin,
    onAdBreakEnd,
    onAdBegin,
    onAdEnd,
    onAdError,
    onAdClicked,
    onAdTapped,
    onAdSkipped
}
