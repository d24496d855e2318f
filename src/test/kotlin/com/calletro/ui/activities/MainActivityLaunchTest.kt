/*
 * Launches MainActivity under Robolectric against the stub server and CDN files and checks what a
 * launch does. That covers the consent dialog, startup hooks and held push analytics, and
 * configuration downloads into the loader cache. It also covers phone, tablet and TV variants, URL
 * extras, routing of deep links, keys and lifecycle to the UI layer, permission requests and
 * session renewal. Cache entries persist between launches, so tests seed empty values and wait for
 * downloads to replace them. FakeUiLayer is swapped in by reflection to record what reaches the UI
 * layer.
 */
package com.calletro.ui.activities

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calletro.app.IPermissionAwareActivity
import com.calletro.core.consentDialogOf
import com.calletro.core.launchApp
import com.calletro.core.launcher
import com.calletro.core.startAppProcess
import com.calletro.core.startServerAndProcess
import com.calletro.core.waitFor
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.ui.R
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.utils.Colors
import com.calletro.util.AppData
import com.calletro.zapp.quickbrick.loader.DataLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import startup.StartupTracker
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() = startServerAndProcess()

    @Test
    fun launchRunsConsentHooksAndShowsUiWithHeldPush() {
        // Milestones and push analytics are recorded from the event bus as they are published.
        val milestones = record(Event.topicFor(StartupTracker.Milestone::class.java), StartupTracker.Milestone::class.java)
        val pushes = record("PushAnalyticsEvent", Map::class.java)
        // answerNotice false leaves the consent dialog open, so the test decides when consent is
        // given.
        val activity = launchApp(launcher().putExtra("message_id", "m1"), startProcess = false, answerNotice = false).get()

        val dialog = waitFor { consentDialogOf(activity) }
        // The push-opened event is held while consent is pending.
        assertTrue(pushes.isEmpty())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the startup hook's post phase to end, the last milestone expected.
        waitFor { milestones.any { it.params?.get("hook_type") == "post" && it.params["plugin_id"] == "startup_hook" }.takeIf { it } }

        // The preloader view has been removed by the time the UI is presented.
        assertEquals(null, activity.findViewById<View>(R.id.preloader_view))
        // Consent ends before startup hooks run, and the UI is presented between the startup
        // hook's pre and post phases.
        assertEquals(
            listOf("consent_notice post", "startup_hook pre", "app_presented", "startup_hook post"),
            milestones.filter { it.name == "hook_ended" || it.name == "app_presented" }
                .map { if (it.name == "app_presented") it.name else "${it.params!!["plugin_id"]} ${it.params["hook_type"]}" }
        )
        // Once consent is given, exactly one push event goes out, carrying the message_id from the
        // launch intent.
        val push = pushes.single() as Map<*, *>
        assertEquals("push_notification_opened", push["eventName"])
        assertEquals("m1", (push["eventData"] as Map<*, *>)["message_id"])
    }

    @Test
    fun launchDownloadsConfigurationAndPrecachesMobileLayout() {
        val keys = with(AppDataLoader) { listOf(CACHE_KEY_LAYOUT, CACHE_KEY_CELL_STYLES, CACHE_KEY_PRESETS_MAPPING) }
        // Empty values mark each key as not yet downloaded, so a non-empty value proves a fresh
        // fetch.
        keys.forEach { LoaderCache.default.cache(it, "", null) }
        val activity = launchApp(startProcess = false, answerNotice = false).get()

        // On a phone the window background is the theme colour, fully opaque.
        assertEquals(Color.parseColor("#1E2A38"), (activity.window.decorView.background as ColorDrawable).color)
        waitFor { keys.all { cached(it).isNotEmpty() }.takeIf { it } }
        assertEquals(cdn("layouts/layout.json"), cached(AppDataLoader.CACHE_KEY_LAYOUT))
        assertEquals(cdn("cell_styles/layout.json"), cached(AppDataLoader.CACHE_KEY_CELL_STYLES))
        assertEquals(cdn("presets_mapping/layout.json"), cached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING))
        // Endpoints are cached as well, though their key was not seeded.
        assertEquals(cdn("pipes/endpoints.json"), cached(AppDataLoader.CACHE_KEY_ENDPOINTS))
        // The rivers configuration id is the phone layout's name; on a tablet it is tablet_layout.
        assertEquals("layout", SessionStorage.get("rivers_configuration_id"))
        assertEquals(cdn("remote_configurations/remote_configurations.json"), AppData.getRemoteConfigurationJson())
        assertEquals(listOf("en"), AppData.getAvailableLocalizations())
        assertEquals("Open this app on your phone.", AppData.getAppLocalization()!!.get("msg_wrong_device_type_need_mobile", ""))
    }

    @Test
    fun themeColoursParseNamesRgbAndRejectBadNumbersAndNames() {
        assertEquals(Color.RED, Colors.parseColor("red"))
        assertEquals(Color.rgb(193, 39, 45), Colors.parseColor("rgb(193, 39, 45)"))
        // Alpha 0.53 scales to 255 × 0.53 = 135.15, kept as 135.
        assertEquals(Color.argb(135, 193, 39, 45), Colors.parseColor("rgba(193, 39, 45, 0.53)"))
        // A non-number inside rgb, or an unknown colour name, gives null rather than an exception.
        assertEquals(null, Colors.parseColor("rgb(193, x, 45)"))
        assertEquals(null, Colors.parseColor("blurple"))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletLaunchPrecachesTabletLayoutWithoutPresets() {
        LoaderCache.default.cache(AppDataLoader.CACHE_KEY_LAYOUT, "", null)
        LoaderCache.default.cache(AppDataLoader.CACHE_KEY_PRESETS_MAPPING, "", null)
        val activity = launchApp(startProcess = false, answerNotice = false).get()

        // The tablet background is the phone's colour, #1E2A38 being 30, 42, 56, at alpha 127.
        assertEquals(Color.argb(127, 30, 42, 56), (activity.window.decorView.background as ColorDrawable).color)
        waitFor { cached(AppDataLoader.CACHE_KEY_LAYOUT).ifEmpty { null } }
        assertEquals(cdn("layouts/tablet_layout.json"), cached(AppDataLoader.CACHE_KEY_LAYOUT))
        // On tablets the presets mapping is not downloaded; the cache gets "{}" with DUMMY_ETAG
        // instead.
        waitFor { LoaderCache.default.getCached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING)?.takeIf { it.etag == AppDataLoader.DUMMY_ETAG } }
        assertEquals("{}", cached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING))
        assertEquals("tablet_layout", SessionStorage.get("rivers_configuration_id"))
    }

    @Test
    fun layoutWithoutIdTakesBackCompatFlow() {
        LoaderCache.default.cache(AppDataLoader.CACHE_KEY_PRESETS_MAPPING, "", null)
        // General settings without a layout id fall back to the default layout id "layout", and
        // the presets mapping is still downloaded.
        AppDataLoader.LayoutLoader().onRemoteConfigurationAvailable(org.json.JSONObject("""{"general_settings":{}}"""))

        assertEquals("layout", SessionStorage.get("default_layout_id"))
        assertEquals(cdn("presets_mapping/layout.json"), cached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING))
    }

    @Test
    fun offlineColdStartFetchesNothingAndCreatesTheLastDownloadedPlugins() {
        // A first launch leaves downloaded state behind.
        launchApp(startProcess = false)
        val url = DataLoader.remoteConfigurationUrl
        // Puts a marker value and etag under the remote configuration URL.
        LoaderCache.default.cache(url, "{\"kept\":1}", "\"old\"")
        // Restarts the app process, then takes the network away before the next launch.
        startAppProcess()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val activity = launchApp(startProcess = false, answerNotice = false).get()
        waitFor { consentDialogOf(activity) }
        // The marker is intact, so nothing was fetched while offline.
        assertEquals("{\"kept\":1}", LoaderCache.default.getCached(url)!!.value)
        // Plugins come from the last downloaded configuration even with no network.
        assertTrue(PluginManager.getInstance().allInitiatedPlugins.map { it.plugin.identifier }.containsAll(listOf("xray", "quick-brick-player")))
    }

    @Test
    fun tvShowsLocalizedWrongDeviceScreen() {
        DataLoader.loadPluginConfigurations()
        // In TV UI mode the activity shows a text screen instead of the UI.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = launchApp(startProcess = false, answerNotice = false).get()

        val message = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Open this app on your phone.", message.text.toString())
    }

    @Test
    fun urlExtraBecomesIntentDataOrOpensExternalApp() {
        val scheme = launchApp(launcher().putExtra("url", "calletro://present?screen=news"), startProcess = false, answerNotice = false).get()
        // A URL extra with the app's own scheme becomes the activity intent's data.
        assertEquals(Uri.parse("calletro://present?screen=news"), scheme.intent.data)

        // Any other URL opens elsewhere through ACTION_VIEW in a new task, and this activity
        // finishes.
        val external = launchApp(launcher().putExtra("url", "http://127.0.0.1:8765/page"), startProcess = false, answerNotice = false).get()
        val started = shadowOf(external).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("http://127.0.0.1:8765/page"), started.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(external.isFinishing)
    }

    @Test
    fun deepLinksKeysAndLifecycleReachOnlyReadyUiLayer() {
        val controller = launchApp(startProcess = false, answerNotice = false)
        // Swaps in the fake UI layer by reflection so the test sees what the activity forwards.
        val ui = FakeUiLayer().also { ui ->
            MainActivity::class.java.getDeclaredField("uiLayer").apply { isAccessible = true }.set(controller.get(), ui)
        }
        val activity = controller.get()
        // Sent while the UI layer is not ready, this link is dropped rather than queued.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calletro://present?screen=a")))
        ui.isReady = true
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("calletro://present?screen=b")))
        // A url extra in a new intent is handled like intent data.
        controller.newIntent(Intent().putExtra("url", "calletro://present?screen=c"))
        assertEquals(
            listOf("url calletro://present?screen=b", "url calletro://present?screen=c"),
            ui.calls.filter { it.startsWith("url") }
        )
        ui.calls.clear()
        // 19 is KEYCODE_DPAD_UP.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        activity.onBackPressed()
        // The pause below writes this JSON to shared preferences.
        AppData.setRemoteConfigurationJson("{\"saved\":1}")
        controller.pause().resume()

        assertEquals(listOf("down 19", "up 19", "back", "pause", "resume"), ui.calls)
        assertEquals("{\"saved\":1}", app.getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("remote_configuration_json", null))
        // Once the UI layer is not ready, back is no longer forwarded and the activity finishes
        // itself.
        ui.isReady = false
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(5, ui.calls.size)
    }

    @Test
    fun permissionRequestsAreRoutedByCodeAndDuplicatesRefused() {
        val activity = launchApp(startProcess = false, answerNotice = false).get()
        val answers = mutableListOf<String>()
        fun listener(name: String) = IPermissionAwareActivity.IPermissionListener { code, _, results ->
            answers += "$name $code ${results.single()}"
            true
        }
        // Both requests use code 7; the second is refused while the first is pending.
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 7, listener("first"))
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 7, listener("second"))
        // Only the first request reached the system.
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)

        activity.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The refused listener is answered at once with -1, PERMISSION_DENIED, and the first gets
        // 0, granted; the repeated result finds no listener left.
        assertEquals(listOf("second 7 -1", "first 7 0"), answers)
    }

    @Test
    @Config(instrumentedPackages = ["com.calletro.ui.utils"]) // SessionTracker's clock follows the looper's
    fun newSessionStartsOnlyAfterThirtyMinutesInBackground() {
        val controller = launchApp(startProcess = false, answerNotice = false)
        val session = SessionStorage.get("session_id")
        controller.pause()
        // 29 minutes in the background is under the thirty-minute limit, so the session continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        controller.resume()
        assertEquals(session, SessionStorage.get("session_id"))

        controller.pause()
        // After 31 minutes the resume starts a new session id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        controller.resume()
        assertTrue(session != SessionStorage.get("session_id"))
    }

    /**
     * Records forwarded URLs, keys, back and lifecycle calls; the test sets isReady to control
     * forwarding.
     */
    private class FakeUiLayer : IUILayerManager {
        override var isReady = false
        val calls = mutableListOf<String>()
        override fun setEventsListener(listener: IUILayerManager.StatusListener) = Unit
        override fun start() = Unit
        override fun getRootView() = View(RuntimeEnvironment.getApplication())
        override fun handleURL(url: String) { calls += "url $url" }
        /**
         * add returns true, so the key reports as handled.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent) = calls.add("down $keyCode")
        override fun onKeyUp(keyCode: Int, event: KeyEvent) = calls.add("up $keyCode")
        override fun onBackPressed() { calls += "back" }
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
        override fun onPause() { calls += "pause" }
        override fun onResume() { calls += "resume" }
        override fun onDestroy() = Unit
    }

    /**
     * Throws if nothing is cached under the key.
     */
    private fun cached(key: String) = LoaderCache.default.getCached(key)!!.value

    private fun cdn(path: String) = File("stubs/cdn/$path").readText()

    /**
     * Synchronized because event bus callbacks may arrive off the test thread.
     */
    private fun <T> record(topic: String, type: Class<T>): MutableList<T> =
        Collections.synchronizedList(mutableListOf<T>()).also { list ->
            @Suppress("UNCHECKED_CAST")
            EventBus.getDefault().subscribeCallback(topic, { list.add(it.payload as T) }, type)
        }
}
