/*
 * Drives the app's React Native modules, view trackers and activity host the way JS would, after
 * MainActivity has started under Robolectric. Each test first calls launch(), which starts the
 * app, finds the root view and hooks it so every call native code makes into JS is recorded in
 * jsCalls. Promise-based bridge calls are settled through bridge(), and emitted events are read
 * back with events(). Expected file contents come from stubs/cdn through cdn(), so each assertion
 * compares what the bridge serves with what the server holds.
 */
package com.calletro.ui.quickbrick

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.core.idle
import com.calletro.core.js
import com.calletro.core.launchApp
import com.calletro.core.launcher
import com.calletro.core.reactRootOf
import com.calletro.core.waitFor
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.ui.activities.MainActivity
import com.calletro.ui.loaders.AppDataLoader
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/** The app's React Native modules and views, called the way JS calls them on the host MainActivity started. */
@RunWith(RobolectricTestRunner::class)
class QuickBrickHostTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var root: ReactRootView
    private lateinit var host: ReactContext
    /**
     * Each entry is one call into JS: the module name first, then the method, then its arguments.
     * events() relies on this with method "emit", event name at index 2 and payload at index 3.
     * The list is synchronized because waitFor reads it while calls are still being recorded.
     */
    private val jsCalls = Collections.synchronizedList(mutableListOf<List<Any?>>())

    @Test
    fun getFileServesEveryTypeOnlineAndFromCacheOffline() {
        launch()
        // The shadow lets the test switch the network off and on; the real active network is kept
        // so it can be restored before the online part.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, layout still resolves to the CDN text, but pipesEndpoints
        // rejects because nothing for it is stored yet.
        connectivity.setActiveNetworkInfo(null)
        assertEquals("resolve" to cdn("layouts/layout.json"), getFile("layout"))
        assertEquals("reject", getFile("pipesEndpoints").first)

        connectivity.setActiveNetworkInfo(network)
        // The order of this list matches the expected values below. pluginConfigurations is
        // compared with PluginManager's own JSON rather than a file, and styles is expected to
        // resolve as "{}".
        val types = listOf("layout", "cellStyles", "presetsMapping", "pluginConfigurations", "remoteConfigurations", "pipesEndpoints", "styles")
        assertEquals(
            listOf(
                cdn("layouts/layout.json"), cdn("cell_styles/layout.json"), cdn("presets_mapping/layout.json"),
                PluginManager.getInstance().getConfigurationsJson(), cdn("remote_configurations/remote_configurations.json"),
                cdn("pipes/endpoints.json"), "{}"
            ).map { "resolve" to it },
            types.map { getFile(it) }
        )
        // fonts is not a type getFile serves, so it rejects even while online.
        assertEquals("reject", getFile("fonts").first)
        // Once this cache key holds "{}" under DUMMY_ETAG, getFile is expected to return the
        // cached "{}" even online, not the presets_mapping file.
        LoaderCache.default.cache(AppDataLoader.CACHE_KEY_PRESETS_MAPPING, "{}", AppDataLoader.DUMMY_ETAG)
        assertEquals("resolve" to "{}", getFile("presetsMapping"))

        // The online fetch above is what lets pipesEndpoints resolve offline here, where the same
        // call rejected at the start of the test.
        connectivity.setActiveNetworkInfo(null)
        assertEquals("resolve" to cdn("pipes/endpoints.json"), getFile("pipesEndpoints"))
    }

    @Test
    fun switchLayoutChangesTheLayoutIdsOnlyWhenItsFilesLoad() {
        launch()
        assertEquals("resolve" to "layout", bridge("getCurrentLayoutId"))

        // The promise resolves true only after the layout's files have loaded. The new id is then
        // stored under rivers_configuration_id, and getFile("layout") serves the tablet file.
        assertEquals("resolve" to true, bridge("switchLayout", "tablet_layout", null))
        assertEquals("tablet_layout", SessionStorage.get("rivers_configuration_id"))
        assertEquals("resolve" to cdn("layouts/tablet_layout.json"), getFile("layout"))

        // An unknown id rejects and leaves the current layout unchanged; the default id stays
        // "layout" whatever the current one is.
        assertEquals("reject", bridge("switchLayout", "missing", null).first)
        assertEquals("resolve" to "tablet_layout", bridge("getCurrentLayoutId"))
        assertEquals("resolve" to "layout", bridge("getDefaultLayoutId"))

        // A layout with a smart component needs its presets mapping too
        assertEquals("resolve" to true, bridge("switchLayout", "layout", null))
        assertEquals("resolve" to "layout", bridge("getCurrentLayoutId"))

        // Servers down: only the files stored from the layout's own URLs stand in for it
        StubServer.stop()
        // finally restarts the server even when an assertion fails, so it is running again after
        // this test.
        try {
            // bar_never was never loaded, so with the server down nothing stored can serve it and
            // the switch rejects. Switching back to "layout" still resolves, because its files
            // were stored when it loaded earlier.
            assertEquals("reject", bridge("switchLayout", "bar_never", null).first)
            assertEquals("resolve" to "layout", bridge("getCurrentLayoutId"))
            assertEquals("resolve" to true, bridge("switchLayout", "layout", null))
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun viewTrackerSendsTheGroupRectsInDpAndNullOffscreen() {
        launch()
        // One view is tracked under two groups, so each group gets its own viewport:<group>:update
        // events.
        for (group in listOf("home", "side")) root.js("ReactNativeViewTracker", "startViewTracking", root.id, group)
        // The payload maps the view id, as a string, to its rect in dp.
        val onscreen = waitFor { events("viewport:home:update").firstOrNull() }
        assertEquals(mapOf("${root.id}" to rectInDp(root)), (onscreen as ReadableMap).toHashMap())

        // the move reaches both groups of the view
        val seen = listOf("home", "side").associateWith { events("viewport:$it:update").size }
        // Moving the view down by twice its height puts it fully off screen, which the tracker
        // reports as a null rect.
        root.translationY = root.height * 2f
        for ((group, index) in seen) {
            val offscreen = waitFor { events("viewport:$group:update").getOrNull(index) }
            assertEquals(mapOf("${root.id}" to null), (offscreen as ReadableMap).toHashMap())
        }

        // back on screen as it is attached again
        val parent = root.parent as ViewGroup
        parent.removeView(root)
        root.translationY = 0f
        parent.addView(root)
        // Index 2 is the third home update: the first rect, then the offscreen null, then this one
        // after the view is attached again.
        val reattached = waitFor { events("viewport:home:update").getOrNull(2) }
        assertEquals(mapOf("${root.id}" to rectInDp(root)), (reattached as ReadableMap).toHashMap())

        for (group in listOf("home", "side")) root.js("ReactNativeViewTracker", "stopViewTracking", root.id, group)
        // Stopping an id that is not tracked, such as 999, must not fail; the isFinishing check
        // below shows that the host survived it.
        root.js("ReactNativeViewTracker", "stopViewTracking", 999, "home") // a view already unmounted
        // The view moves off screen again after tracking has stopped. The count staying at 3 after
        // 2500 ms of idling shows that no further update was sent.
        root.translationY = root.height * 2f
        idle(2500)
        assertEquals(3, events("viewport:home:update").size)
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun trackedViewSendsItsPositionWhileOnscreen() {
        launch()
        // Creates view tag 3 as a TrackedView in group "rail" and makes it the root's only child,
        // as the JS UIManager would.
        root.js("UIManager", "createView", 3, "TrackedView", root.id, Arguments.makeNativeMap(mapOf("group" to "rail")))
        root.js("UIManager", "setChildren", root.id, Arguments.makeNativeArray(listOf(3)))
        val view = root.findViewById<View>(3)
        // Each position update arrives as RCTEventEmitter.receiveEvent(3, "onPositionUpdated",
        // {rect}), so entries are matched on method and tag.
        val onscreen = waitFor { jsCalls.firstOrNull { it[1] == "receiveEvent" && it[2] == 3 } }
        assertEquals(listOf("RCTEventEmitter", "receiveEvent", 3, "onPositionUpdated"), onscreen.take(4))
        assertEquals(mapOf("rect" to rectInDp(view)), (onscreen[4] as ReadableMap).toHashMap())

        view.translationY = view.height * 2f
        // The second event for tag 3 is the one after the move off screen, and its rect is null.
        val offscreen = waitFor { jsCalls.filter { it[1] == "receiveEvent" && it[2] == 3 }.getOrNull(1) }
        assertEquals(mapOf("rect" to null), (offscreen[4] as ReadableMap).toHashMap())
    }

    @Test
    fun analyticsEventsReachJsUntilTheAgentIsDisabled() {
        launch()
        AnalyticsAgentUtil.logEvent("screen_view")
        AnalyticsAgentUtil.getInstance().log("play", mapOf("id" to "7"))
        // single() fails unless exactly one ReactAnalyticsAgent is among the initiated analytics
        // plugins.
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.ANALYTICS)
            .map { it.instance }.filterIsInstance<ReactAnalyticsAgent>().single().disable()
        AnalyticsAgentUtil.logEvent("after_disable")

        // A logEvent without data arrives with data null. after_disable must be absent, because
        // events logged after disable() do not reach JS.
        assertEquals(
            listOf(mapOf("event" to "screen_view", "data" to null), mapOf("event" to "play", "data" to mapOf("id" to "7"))),
            events("analytics:react_analytics:logEvent").map { (it as ReadableMap).toHashMap() }
        )
    }

    @Test
    fun uiLayerGetsTheDeepLinkAndForwardsUrlsKeysLifecycleAndBack() {
        launch()
        val activity = controller.get()
        // The url extra given to the launch intent reaches JS as the root view's initial url
        // property.
        assertEquals("calletro://present?screen=news", root.appProperties!!.getString("url"))

        // A VIEW intent after launch is sent to JS as a "url" event. The DPAD_UP key code 19
        // arrives as 19.0, because numbers in a ReadableMap come back as Double.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calletro://present?screen=b")))
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        // Pausing the activity moves the React context to BEFORE_RESUME, and resuming moves it
        // back to RESUMED.
        controller.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, host.lifecycleState)
        controller.resume()
        assertEquals(LifecycleState.RESUMED, host.lifecycleState)
        // Back is only sent to JS as hardwareBackPress, with no payload, and does not finish the
        // activity by itself.
        activity.onBackPressed()
        assertEquals(
            listOf(
                "url" to mapOf("url" to "calletro://present?screen=b"), "onKeyDown" to mapOf("keyCode" to 19.0),
                "onKeyUp" to mapOf("keyCode" to 19.0), "hardwareBackPress" to null
            ),
            jsCalls.filter { it[1] == "emit" }.map { it[2] to (it[3] as ReadableMap?)?.toHashMap() }
        )
        assertFalse(activity.isFinishing)

        // Only JS calling the default back handler finishes the activity.
        root.js("DeviceEventManager", "invokeDefaultBackPressHandler")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fatalHostErrorShowsToastAndFinishes() {
        launch()
        // setChildren on the unknown tag 999 is a critical error for the host. A toast appears
        // within 100 ms, but the activity finishes only after roughly a further second of idling.
        root.js("UIManager", "setChildren", 999, Arguments.makeNativeArray(listOf<Int>()))
        idle(100)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QuickBrickManager critical error"))
        assertFalse(controller.get().isFinishing)
        idle(1000)
        assertTrue(controller.get().isFinishing)
    }

    /** The app's start up to the UI layer's root view on screen; the test then listens as JS. */
    private fun launch() {
        // The url extra is what the deep-link test expects to find in the root view's properties.
        controller = launchApp(launcher().putExtra("url", "calletro://present?screen=news"))
        // reactRootOf finds the UI layer's root view and records its JS calls into jsCalls; root
        // and host are lateinit and only set here.
        root = reactRootOf(controller.get(), jsCalls)
        host = root.reactInstanceManager!!.currentReactContext!!
    }

    /** A promise-returning call: ("resolve", value) or ("reject", message). */
    private fun bridge(method: String, vararg args: Any?): Pair<String, Any?> {
        // The promise may settle on a thread other than the one running waitFor, so the result is
        // handed over through an AtomicReference.
        val settled = AtomicReference<Pair<String, Any?>>()
        root.js("AppLoaderBridge", method, *args, object : Promise {
            override fun resolve(value: Any?) = settled.set("resolve" to value)
            override fun reject(code: String, message: String) = settled.set("reject" to message)
            // Both reject forms record only the message, which is why tests compare .first for
            // rejections.
            override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
        })
        // Blocks until the promise settles; a promise that never settles ends in waitFor's
        // failure.
        return waitFor { settled.get() }
    }

    /**
     * The second getFile argument is always null in these tests.
     */
    private fun getFile(type: String) = bridge("getFile", type, null)

    private fun events(name: String) = jsCalls.filter { it[1] == "emit" && it[2] == name }.map { it[3] }

    private fun rectInDp(view: View): Map<String, Double> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Pixels are divided by densityDpi/160. At 320 dpi a 100 px offset becomes 50.0 dp, as the
        // tracker is expected to report it.
        val dp = { px: Int -> (px / (view.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toDouble() }
        // The rect is the view's position in its window, with the view's width and height added
        // for right and bottom.
        return mapOf("top" to dp(at[1]), "left" to dp(at[0]), "right" to dp(at[0] + view.width), "bottom" to dp(at[1] + view.height))
    }

    /**
     * The path is relative to the working directory, so the test must run from the directory that
     * holds stubs/cdn.
     */
    private fun cdn(path: String) = File("stubs/cdn/$path").readText()
}
