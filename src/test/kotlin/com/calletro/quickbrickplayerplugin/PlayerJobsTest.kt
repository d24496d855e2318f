/*
 * Drives the player plugin the way the JS layer does. After launching the app, tests create player
 * views through UIManager calls on the React root, send commands through the player module, and
 * read the events the native side sends to JS from jsCalls. A local HTTP server serves generated
 * media: a silent WAV, MP3 segments, HLS and DASH manifests and a WebVTT file. It logs every
 * request path with its Cookie header into requests. The player lives in a static shared view
 * model, so playerView marks where each view's events begin, waitReady looks only past that mark,
 * and stop releases the model after every test.
 */
package com.calletro.quickbrickplayerplugin

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.calletro.core.idle
import com.calletro.core.js
import com.calletro.core.launchApp
import com.calletro.core.reactRootOf
import com.calletro.core.waitFor
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.playerexo.AutoStreamFactory
import com.calletro.quickbrickplayerplugin.playerexo.PlayerService
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerView
import com.calletro.ui.activities.MainActivity
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.calletro.quickbrickplayerplugin.playerexo.SharedPlayerViewModel
import java.io.File
import com.sun.net.httpserver.HttpServer
import offline.OfflineSources
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/** The player's jobs, driven as JS drives them: views created through UIManager, commands through the module. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var root: ReactRootView
    private val jsCalls = Collections.synchronizedList(mutableListOf<List<Any?>>())
    /**
     * Filled from the server's handler thread while the test thread reads it, hence the
     * synchronized list; each entry is "path cookie", e.g. "/a.wav k=v".
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port, and base reads the actual one back.
     */
    private val media = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += "$path ${ex.requestHeaders.getFirst("Cookie")}"
            val body = when {
                path.endsWith(".wav") -> wav()
                path.endsWith(".mp3") -> ByteArray(144 * 28) { byteArrayOf(-1, -5, 0x18, -64).getOrElse(it % 144) { 0 } } // silent MPEG-1 layer III frames
                // Extensionless /stream and /chunked get an HLS playlist, so the player must find
                // the format from the content rather than the URL.
                path.endsWith(".m3u8") || path.endsWith("/stream") || path.endsWith("/chunked") -> hls(path)
                path.endsWith(".mpd") -> ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT1S\" minBufferTime=\"PT1S\">" +
                    "<Period><AdaptationSet mimeType=\"text/vtt\" lang=\"en\"><Representation id=\"t\" bandwidth=\"9\"><BaseURL>s.vtt</BaseURL>" +
                    "</Representation></AdaptationSet></Period></MPD>").toByteArray()
                path.endsWith(".vtt") -> "WEBVTT\n\n00:00.000 --> 00:01.000\nHi\n".toByteArray()
                else -> null
            }
            // With the JDK server, a length of 0 sends a chunked body and -1 sends none, so
            // /chunked has no Content-Length and an unknown path answers 404 with an empty body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (path.endsWith("/chunked")) 0 else body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${media.address.port}/"
    private var nextTag = 100
    /**
     * Index in jsCalls where the latest view's events start; playerView sets it and waitReady
     * reads it.
     */
    private var mark = 0

    @After
    fun stop() {
        // A delay of 0 closes the server at once, so no handler outlives the test.
        media.stop(0)
        SharedPlayerViewModel.releaseInstance() // the model is static: no player outlives its test
    }

    @Test
    fun opensHlsDashProgressiveProbedDrmAndOfflineEntries() {
        launch()
        // The "tracks" extension becomes text_tracks and adds a French side-loaded subtitle, and
        // the widevine license URL puts DRM on this source.
        val wav = entry("a.wav", "tracks" to mapOf("tracks" to listOf(mapOf("source" to base + "s.vtt", "type" to "text/vtt", "language" to "fr"))),
            "drm" to mapOf("widevine" to mapOf("license_url" to base + "license")))
        // Each entry replaces the previous one in the shared player, and each must reach READY
        // before the next is created.
        for (e in listOf(entry("p.m3u8"), entry("d.mpd"), entry("stream"), entry("chunked"), wav)) playerView(e).also { waitReady() }
        // Every request carries the entry's cookie k=v. Each HLS playlist is followed by its one
        // segment, and the DASH manifest needs no further request before READY. The extensionless
        // URLs are each requested twice before their segment.
        assertEquals(listOf("/p.m3u8 k=v", "/seg.mp3 k=v", "/d.mpd k=v", "/stream k=v", "/stream k=v", "/seg.mp3 k=v",
            "/chunked k=v", "/chunked k=v", "/seg.mp3 k=v", "/a.wav k=v"), requests.toList())
        // The side-loaded text track's language appears in the last onTracksChanged event.
        assertEquals(listOf("fr"), lastEvent("onTracksChanged").getArray("listText")!!.toArrayList().map { (it as Map<*, *>)["language"] })
        val source = player().getMediaSource() as ProgressiveMediaSource
        // The source's DRM session manager is private, so it is read by reflection; the widevine
        // entry must yield a DefaultDrmSessionManager.
        assertTrue(ProgressiveMediaSource::class.java.getDeclaredField("drmSessionManager").apply { isAccessible = true }.get(source) is DefaultDrmSessionManager)

        val saved = File.createTempFile("saved", ".wav").apply { writeBytes(wav()) }
        // Registers a local file under the id "saved", which the next entry uses as its id.
        OfflineSources.register("saved", Uri.fromFile(saved), ProgressiveMediaSource.Factory(FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(Uri.fromFile(saved))))
        playerView(entry("gone.wav") + ("id" to "saved"))
        waitReady()
        // The request count is unchanged, so the entry with id "saved" played from the registered
        // file and never asked for gone.wav, which the server would answer with 404.
        assertEquals(10, requests.size)

        // the auto factory's own data source, DRM and tag reach the source it picks
        val drm = object : DrmSessionManager by DrmSessionManager.DRM_UNSUPPORTED { var prepared = false; override fun prepare() { prepared = true } }
        // Checks AutoStreamFactory on its own: its data source with cookie o=1, its DRM manager
        // and its pending tag must all reach the source it creates for a WAV URL.
        val auto = AutoStreamFactory(DefaultHttpDataSource.Factory()).apply {
            setDataSourceFactory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(mapOf("Cookie" to "o=1")))
            setDrmConfig(drm)
            setPendingTag("t")
        }
        var window: Timeline.Window? = null
        // Preparing the source without a player calls back with its timeline; window 0 carries the
        // media item and its tag.
        auto.createMediaSource(MediaItem.fromUri(base + "a.wav")).prepareSource({ _, t -> window = t.getWindow(0, Timeline.Window()) }, null, PlayerId.UNSET)
        // The last request carries o=1, not the entries' k=v, so the factory's own data source
        // fetched it.
        assertEquals(listOf("t", true, "/a.wav o=1"), listOf(window!!.mediaItem.localConfiguration!!.tag, drm.prepared, requests.last()))
    }

    @Test
    fun moduleCommandsDriveThePlayerAndItsEventsReachJs() {
        launch()
        val tag = playerView(entry("long.m3u8", "tracks" to mapOf("tracks" to listOf(mapOf("source" to base + "s.vtt", "type" to "text/vtt")))))
        waitReady()
        // Waits for the first progress update so that playback is running before commands are
        // sent.
        waitFor { events("onProgressUpdate").firstOrNull() }
        module("pause", tag)
        assertFalse(exo().playWhenReady)
        // Seek times are in seconds: 0.5 becomes 500 ms.
        module("seekTo", tag, 0.5, 0.0)
        assertEquals(0.5, waitFor { events("onSeekStarted").lastOrNull() }.getDouble("seekTime"), 0.0)
        assertEquals(0.5, waitFor { events("onSeekProcessed").lastOrNull() }.getDouble("currentTime"), 0.01)
        module("forward", tag, 9.0)
        // The long playlist is four one-second segments, so a 9 s forward from 0.5 s is held at
        // the 4 s duration, 4000 ms.
        assertEquals(4000.0, exo().currentPosition.toDouble(), 1.0)
        module("rewind", tag, 0.3)
        // Rewinding 0.3 s from 4000 ms gives 3700 ms.
        assertEquals(3700.0, exo().currentPosition.toDouble(), 1.0)
        // The id "1:0" selects the side-loaded text track, which the event then reports as
        // textSelection 0.
        module("selectTextTrackById", tag, "1:0")
        assertEquals(0.0, waitFor { lastEvent("onTracksChanged").takeIf { it.getDouble("textSelection") == 0.0 } }.getDouble("textSelection"), 0.0)
        // A null id turns text off by disabling the whole text track type.
        module("selectTextTrackById", tag, null)
        assertTrue(C.TRACK_TYPE_TEXT in exo().trackSelectionParameters.disabledTrackTypes)
        module("play", tag)
        assertTrue(exo().playWhenReady)
        controller.pause()
        assertFalse(exo().playWhenReady)
        // While the activity is paused, play from the module leaves the player paused.
        module("play", tag)
        assertFalse(exo().playWhenReady)
        controller.resume()
        module("play", tag)
        // Pauses the player and stops PlayerService.
        module("stopBackgroundPlayback")
        assertFalse(exo().playWhenReady)
        assertEquals(PlayerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)

        module("disablePiP", tag)
        // After disablePiP, togglePip does not enter picture-in-picture.
        module("togglePip", tag)
        assertFalse(controller.get().isInPictureInPictureMode)
        // A new view with no disablePiP enters picture-in-picture on togglePip, and closePiP then
        // finishes the activity.
        playerView(entry("a.wav")).let { module("togglePip", it); module("closePiP", it) }
        assertTrue(controller.get().isInPictureInPictureMode && controller.get().isFinishing)
    }

    @Test
    fun liveContentSeeksAsOffsetBehindTheEdgeOnlyWithLiveSeeking() {
        launch()
        // live.m3u8 has six segments and no end tag, so the player treats it as live.
        val tag = playerView(entry("live.m3u8"), "liveSeekingEnabled" to true)
        waitReady()
        assertTrue(player().isCurrentWindowLive)
        module("seekTo", tag, 2.0, 0.0)
        waitFor { events("onSeekProcessed").lastOrNull() }
        // With live seeking the 2 s seek is taken as an offset from the live edge, so the position
        // lands past the window start; the range leaves room for where the edge falls.
        assertTrue(player().currentPosition in 1500L..3500L)

        val fixed = playerView(entry("live.m3u8"), "liveSeekingEnabled" to false)
        waitReady()
        module("seekTo", fixed, 2.0, 0.0)
        // Without live seeking the position stays under 1.5 s.
        assertTrue(player().currentPosition < 1500L)
    }

    @Test
    fun nowPlayingRunsTheServiceNotificationDismissalAndTaskRemoval() {
        launch()
        // The entry's title and summary become the notification's title and text.
        playerView(entry("live.m3u8") + mapOf("title" to "Song", "summary" to "Live at home"), "nowPlayingEnabled" to true)
        waitReady()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Robolectric does not run started services, so the service is built from the recorded
        // start intent and its start command is run by hand.
        val service = Robolectric.buildService(PlayerService::class.java, started).create().startCommand(0, 1).get()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val posted = waitFor { notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Song" } }
        assertEquals("Live at home", posted.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(shadowOf(service).isForegroundStopped)

        controller.pause()
        // With now-playing on, pausing the activity does not pause the player.
        assertTrue(exo().playWhenReady)
        // Removing the task makes the service stop itself.
        service.onTaskRemoved(Intent(Intent.ACTION_MAIN))
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Dismissing the notification sends its delete intent, which stops the service and pauses
        // the player.
        posted.deleteIntent.send()
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService }
        assertFalse(exo().playWhenReady)

        // after a stop, a new entry starts now-playing again; turned off, its notification stays gone
        playerView(entry("a.wav"), "nowPlayingEnabled" to true)
        waitReady()
        module("stopBackgroundPlayback")
        // Clears earlier start records, so nextStartedService below can only come from the next
        // entry.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        val tag = playerView(entry("a.wav") + ("title" to "Again"), "nowPlayingEnabled" to true)
        waitReady()
        assertEquals(PlayerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className)
        waitFor { notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Again" } }
        // With now-playing turned off, the pause must leave no notification for this entry; 200 ms
        // gives time for its removal.
        player().enableNowPlaying(false)
        module("pause", tag)
        idle(200)
        assertTrue(notifications.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "Again" })
    }

    @Test
    fun mediaSessionControlsReachThePlayer() {
        launch()
        // seekStep is in seconds and sets how far a skip to previous moves.
        playerView(entry("a.wav"), "seekStep" to 0.25)
        waitReady()
        // What the system calls for a remote control: the session's callback (Robolectric routes no controller to it)
        val session = player().getMediaSession()!!.mediaSession as android.media.session.MediaSession
        // Follows a field named mCallback twice, searching superclasses each time: first in the
        // platform session, then in the object found there, to reach the callback the system would
        // call.
        val controls = listOf("mCallback", "mCallback").fold<String, Any>(session) { o, f ->
            generateSequence<Class<*>>(o.javaClass) { it.superclass }.firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == f } }.apply { isAccessible = true }.get(o)
        } as android.media.session.MediaSession.Callback
        controls.onPause(); idle(50)
        assertFalse(exo().playWhenReady)
        controls.onSeekTo(600); idle(50)
        controls.onSkipToPrevious(); idle(50)
        // Skip to previous moves back one seek step: 600 ms minus 250 ms is 350 ms.
        assertEquals(350L, exo().currentPosition)
        controls.onPlay(); idle(50)
        assertTrue(exo().playWhenReady)

        // on TV, while the app is paused, a pause still goes through
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // A fresh tracker, told the app is paused, wraps the player; with the leanback feature
        // set, a pause through the wrapper still reaches it.
        MediaSessionTracker().apply { onApplicationPause() }.wrapPlayer(exo()).playWhenReady = false
        assertFalse(exo().playWhenReady)
    }

    @Test
    fun adTagsAndInlineBreaksReachTheAdsLoaderAndImaEventsReachJs() {
        launch()
        playerView(entry("a.wav") + ("extensions" to mapOf("video_ads" to base + "vast.xml")))
        waitReady()
        // A string video_ads extension is used as the ad tag URL as it stands.
        assertEquals(base + "vast.xml", ImaAdsLoader.lastStarted!!.adTagDataSpec!!.uri.toString())

        val first = ImaAdsLoader.lastStarted!!
        // A list of breaks with offsets is turned into an inline ad schedule instead of a single
        // tag.
        playerView(entry("a.wav") + ("extensions" to mapOf("video_ads" to listOf(mapOf("offset" to 5.0, "ad_url" to base + "vast.xml")))))
        waitReady()
        val loader = ImaAdsLoader.lastStarted!!
        // The first item's ads loader no longer holds a player once the next item's loader has
        // started.
        assertNull(first.player) // released once the next item's loader is made
        // The schedule travels as a data URI whose Base64 part follows the comma; the 5.0 s offset
        // must appear as 00:00:05.000 next to the ad URL.
        val vmap = String(android.util.Base64.decode(loader.adTagDataSpec!!.uri.toString().substringAfter(","), android.util.Base64.DEFAULT))
        assertTrue(vmap, vmap.contains("timeOffset=\"00:00:05.000\"") && vmap.contains(base + "vast.xml"))

        // The proxies answer only the named getters; any other call on them returns null.
        val ad = proxy<Ad>("getAdId" to "ad-1", "getDuration" to 15.0)
        loader.adEventListener!!.onAdEvent(proxy<AdEvent>("getType" to AdEvent.AdEventType.STARTED, "getAd" to ad))
        loader.adErrorListener!!.onAdError(proxy<AdErrorEvent>("getError" to AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "slow")))
        // The STARTED event becomes onAdBegin with the ad's id and its duration in seconds.
        assertEquals("ad-1" to 15.0, lastEvent("onAdBegin").let { it.getString("ad_id") to it.getDouble("ad_duration") })
        // The error event reports the error code's name.
        assertEquals("VAST_LOAD_TIMEOUT", lastEvent("onAdError").getString("error"))
    }

    @Test
    fun consoleCommandsDriveThePlayerAndReleaseUnregistersThem() {
        launch()
        val tag = playerView(entry("a.wav"), "nowPlayingEnabled" to true)
        // Attaches the view under the root, as JS does when mounting it.
        root.js("UIManager", "setChildren", root.id, Arguments.makeNativeArray(listOf(tag)))
        waitReady()
        val console = ConsoleCommands.getInstance()
        // The checks follow at once, so console commands act on the player synchronously; the seek
        // argument is in milliseconds.
        console.handleLine("player.pause")
        console.handleLine("player.seek 800")
        assertFalse(exo().playWhenReady)
        assertEquals(800L, exo().currentPosition)
        console.handleLine("player.rw")
        // Rewinding from 800 ms ends at 0 ms.
        assertEquals(0L, exo().currentPosition)

        val exo = exo()
        // Destroying the activity releases the player, removes the console's player commands and
        // stops PlayerService.
        controller.pause().stop().destroy()
        idle(50)
        assertEquals(ExoPlayer.STATE_IDLE, exo.playbackState)
        assertNull(console.handlers["player.play"])
        assertEquals(PlayerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.component?.className)
    }

    /**
     * Every entry carries the cookie k=v, which the server log shows on each request; a "tracks"
     * extension is renamed to text_tracks.
     */
    private fun entry(src: String, vararg extensions: Pair<String, Any?>): Map<String, Any?> = mapOf(
        "id" to src, "content" to mapOf("src" to base + src), "cookies" to mapOf("Cookie" to "k=v"),
        "extensions" to mapOf(*extensions).mapKeys { if (it.key == "tracks") "text_tracks" else it.key }
    )

    /** Creates a player view as JS does; returns its tag. */
    private fun playerView(entry: Map<String, Any?>, vararg props: Pair<String, Any?>): Int {
        // Takes the next tag and marks where this view's events start in jsCalls, so waitReady
        // skips READY events from earlier views.
        val tag = nextTag++
        mark = jsCalls.size
        // Props and entry go as one native map, the shape JS passes to createView.
        root.js("UIManager", "createView", tag, "QuickBrickDefaultPlayer", root.id, Arguments.makeNativeMap(mapOf(*props) + ("entry" to entry)))
        return tag
    }

    /**
     * The static shared view model holds one player, which is the one the latest view uses.
     */
    private fun player(): IPlayer = SharedPlayerViewModel.getOrCreate().playerLiveData.value!!

    private fun exo() = player().getPlayerImpl() as ExoPlayer

    /** Waits for READY from the view created last. */
    private fun waitReady() = waitFor { jsCalls.drop(mark).lastOrNull { it[3] == "onPlayerStateChanged" && (it[4] as ReadableMap).getString("state") == "READY" } }

    private fun module(method: String, vararg args: Any?) = root.js("QuickBrickDefaultPlayerModule", method, *args)

    /**
     * Each recorded call is a list in which element 1 is the JS method, 3 the event name and 4 the
     * event's map; only receiveEvent calls count as events.
     */
    private fun events(name: String) = jsCalls.filter { it[1] == "receiveEvent" && it[3] == name }.map { it[4] as ReadableMap }

    private fun lastEvent(name: String) = events(name).last()

    /**
     * Calls on the proxy are answered by method name from the pairs, so no mocking library is
     * needed.
     */
    private inline fun <reified T> proxy(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> mapOf(*answers)[method.name] } as T

    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 64000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 64000)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(64000).array() // 4 s of silence, 8 kHz mono 16-bit

    // MP3 has no decoder here: the player runs on its standalone clock, in step with Robolectric's
    private fun hls(path: String) = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n" + "#EXTINF:1.0,\nseg.mp3\n".repeat(if ("live" in path) 6 else if ("long" in path) 4 else 1) +
        if ("live" in path) "" else "#EXT-X-ENDLIST\n").toByteArray()

    /** The app's start up to the UI layer's root view on screen; the test then listens as JS. */
    private fun launch() {
        controller = launchApp()
        // reactRootOf appends each call the native side makes to JS into jsCalls.
        root = reactRootOf(controller.get(), jsCalls)
    }
}
