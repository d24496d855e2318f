/*
 * Robolectric tests that start the app process before each case and then drive it through public
 * entry points: the event bus, console lines, storages, the profiler and HTTP clients. A test sink
 * collects every X-Ray event, so that log output can be asserted by category and message. The sink
 * is added after the process start, so events logged during startup are not captured. Because
 * loggers, storages, the bus and the profiler are process-wide, each test reads only the events
 * and values it caused itself.
 */
package com.calletro.core

import android.app.Activity
import android.content.Intent
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.debugging.ConsoleCommands
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.PerformanceProfiler
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.di.component.ComponentProvider
import com.calletro.di.component.NetworkComponent
import com.calletro.eventbus.Event
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.sun.net.httpserver.HttpServer
import eventbus.subscribeObject
import logging.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.TreeMap
import com.calletro.xray.core.Event as XRayEvent

/** The process start and the debugging tools (console, feature flags, profiler, HTTP interceptors), and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    /**
     * Guarded by its own lock, because sinks may be called on other threads, such as OkHttp's
     * during the HTTP test.
     */
    private val logged = mutableListOf<XRayEvent>()
    private val sink = object : ISink {
        override fun log(event: XRayEvent) { synchronized(logged) { logged += event } }
    }

    /** A test analytics agent, declared as an analytics plug-in. */
    class RecordingAgent : BaseAnalyticsAgent() {
        /**
         * TreeMap prints its keys in sorted order, so params appear as {message_id=m1}.
         */
        override fun logEvent(eventName: String, params: TreeMap<String, String>) { received += "$eventName $params" }
        /**
         * Kept in a companion, so the instance that the plugin manager creates from the class name
         * writes to a list the test can read.
         */
        companion object { val received = mutableListOf<String>() }
    }

    @Before
    fun startProcess() {
        startAppProcess()
        Logger.addSink(sink)
    }

    /**
     * Logger's sink list is static, so without this removal the sinks from earlier tests would
     * pile up.
     */
    @After
    fun stop() = Logger.removeSink(sink)

    /**
     * Returns messages in logging order, so last() and takeLast() pick the newest.
     */
    private fun messages(tag: String) = synchronized(logged) { logged.filter { it.category == tag }.map { it.message } }

    @Test
    fun processStartReadiesCoreServicesAndRestoresAppData() {
        // The URL scheme prefix set at startup is what layout.set uses later to build its deep
        // link.
        assertEquals("calletro", AppData.getProperty("url_scheme_prefix"))
        assertTrue(SessionStorage.get("session_id")!!.isNotEmpty())
        // Only the local and session storages are registered, in that order.
        assertEquals(listOf("local", "session"), Storages.getStorages().keys.toList())
        assertTrue(ConsoleCommands.getRegistry().handlers.keys.containsAll(listOf(
            "cmdlist", "open", "layout.set", "debug.flag.on", "debug.flag.list", "profiler.reset", "session.new")))
        assertTrue(DebugFeatures.features.any { it.id == DynamicInterceptors.EnableHttpInterceptors })

        // Persisting and then clearing the values shows that loadProperties reads them back from
        // storage and not from memory.
        val app = RuntimeEnvironment.getApplication()
        AppData.setRemoteConfigurationJson("""{"localizations":{"en":{}}}""")
        AppData.setAvailableLocalizations(listOf("en"))
        AppData.setAppLocalization(LocalizationHelper.Localization(mapOf("hello" to "Hi")))
        AppData.persistAppData(app)
        AppData.setRemoteConfigurationJson(null)
        AppData.setAppLocalization(null)
        AppData.loadProperties(app)
        assertEquals("""{"localizations":{"en":{}}}""", AppData.getRemoteConfigurationJson())
        assertEquals("Hi", AppData.getAppLocalization()!!.get("hello", "?"))
        // A key missing from the localization falls back to the given default.
        assertEquals("?", AppData.getAppLocalization()!!.get("absent", "?"))
    }

    @Test
    fun consoleRunsCommandsFromTheBusAndHandleLine() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A message published on the console topic runs like a typed line: "open" starts an
        // ACTION_VIEW intent for its URL.
        EventBus.getDefault().publish(Event("open https://example.invalid/page", ConsoleCommands.EventBusCmdMessage, "test"))
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://example.invalid/page", it.dataString)
        }
        // Extra spaces around and between the parts are ignored.
        ConsoleCommands.getRegistry().handleLine("  layout.set   home-1 ")
        // The id becomes the rivers_configuration_id query parameter of a present deep link that
        // uses the app's scheme.
        assertEquals("calletro://present?rivers_configuration_id=home-1", app.nextStartedActivity.dataString)

        ConsoleCommands.getRegistry().handleLine("cmdlist")
        // cmdlist logs a single message with one command name per line.
        assertTrue(messages("ConsoleCommands").last().lines().containsAll(listOf("cmdlist", "open", "debug.flag.on")))
        ConsoleCommands.getRegistry().handleLine("open")
        ConsoleCommands.getRegistry().handleLine("no.such")
        // Neither the bare "open" nor the unknown command starts an activity; each only logs an
        // error.
        assertNull(app.nextStartedActivity)
        assertEquals(listOf("Missing argument for open url", "Command handler is not registered for no.such"),
            messages("ConsoleCommands").takeLast(2))
    }

    @Test
    fun featureFlagsToggleFromTheConsoleAndPublishStorageEvents() {
        val changes = mutableListOf<String>()
        // Payload type Any receives both KeyChanged and KeyRemoved events of the local storage.
        EventBus.callbackRegistry().register(Storages.topicOf(Storages.StorageType.local), { e ->
            changes += (e.payload as? KeyChanged)?.let { "${it.key}=${it.value}" } ?: "-${(e.payload as KeyRemoved).key}"
        }, Any::class.java, null, "test", null)

        val flag = DynamicInterceptors.EnableHttpInterceptors
        // Flags are stored in local storage as "true" or "false", which the listener sees as key
        // changes.
        ConsoleCommands.getRegistry().handleLine("debug.flag.on $flag")
        assertTrue(DynamicInterceptors.isEnabled())
        ConsoleCommands.getRegistry().handleLine("debug.flag.list")
        assertTrue(messages("DebugFeatures").last().contains("$flag: true."))
        ConsoleCommands.getRegistry().handleLine("debug.flag.off $flag")
        assertTrue(!DebugFeatures.isFeatureFlagEnabled(flag))

        DebugFeatures.setStringValue("redirect", "a b")
        // An empty string removes the key, so the listener sees "-redirect" and the getter returns
        // null.
        DebugFeatures.setStringValue("redirect", "")
        assertEquals(listOf("$flag=true", "$flag=false", "redirect=a b", "-redirect"), changes)
        assertNull(DebugFeatures.getStringValue("redirect"))
    }

    @Test
    fun profilerRefreshesItsOverlayAndResetsFromTheConsole() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val overlay = PerformanceOverlayView(activity)
        activity.setContentView(overlay)
        idle()

        // Counters add up: 1 plus 2 gives 3.
        PerformanceProfiler.increaseCounter("net", "requests")
        PerformanceProfiler.increaseCounter("net", "requests", 2)
        PerformanceProfiler.updateTimer("ui", "frame", 30)
        // Timer statistics for 30 then 10 are last 10, min 10, max 30, average 20, count 2, as the
        // overlay shows.
        PerformanceProfiler.updateTimer("ui", "frame", 10)
        idle()
        assertTrue(overlay.text.contains("net/requests: 3"))
        assertTrue(overlay.text.contains("ui/frame: 10 ms (min 10, max 30, avg 20, n 2)"))

        // The reset zeroes every counter and timer, and the overlay refreshes to show it.
        ConsoleCommands.getRegistry().handleLine("profiler.reset")
        idle()
        assertTrue(overlay.text.contains("net/requests: 0"))
        assertTrue(overlay.text.contains("ui/frame: 0 ms (min 0, max 0, avg 0, n 0)"))

        // Once the overlay is replaced, the profiler no longer holds a reference to it.
        activity.setContentView(android.view.View(activity))
        assertNull(PerformanceProfiler.getOverlayView())
    }

    @Test
    fun appHttpClientsGetTheDynamicInterceptorsWhenTheFlagIsOn() {
        // Port 0 lets the system pick a free port; the handler echoes the request body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { x ->
            val body = x.requestBody.readBytes()
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val seen = mutableListOf<String>()
            // Records the path of every request that passes through the dynamic interceptors.
            DynamicInterceptors.add("probe", Interceptor { chain ->
                seen += chain.request().url().encodedPath()
                chain.proceed(chain.request())
            })
            val url = "http://127.0.0.1:${server.address.port}/echo"
            val network = ComponentProvider.getInstance().network()
            val post = { client: OkHttpClient ->
                NetworkComponent.Calletro2Client(client).doPost(url, """{"a":1}""", mapOf("Content-Type" to "application/json"))
            }

            post(network.newClientBuilder().build())
            // While the flag is off, a fresh client does not run the interceptor.
            assertEquals(emptyList<String>(), seen)

            // Clients built after the flag is switched on carry the interceptors, and their
            // requests are logged under NetworkRequestLogger with url, method and body.
            DebugFeatures.toggleFeatureFlag(DynamicInterceptors.EnableHttpInterceptors, true)
            assertEquals("""{"a":1}""", post(network.newClientBuilder().build()))
            assertEquals(listOf("/echo"), seen)
            // The event is matched on its url, which picks out this request among others logged in
            // the same category.
            val request = synchronized(logged) { logged.last { it.category == "NetworkRequestLogger" && it.data?.get("url") == url } }.data!!
            assertEquals(listOf(url, "POST", """{"a":1}"""), listOf(request["url"], request["method"], request["requestBody"]))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pushOpenedEventsReachTheAnalyticsAgentsAndToasts() {
        // The remote plugin configuration declares RecordingAgent as an analytics plugin, created
        // from its class name.
        PluginManager.getInstance().setRemotePluginConfiguration("""{"plugins":[{"identifier":"recorder",
            "type":"analytics","class_name":"${RecordingAgent::class.java.name}","configuration":{}}]}""")
        // At this toast level, each event's name and params are shown as a toast.
        AnalyticsAgentUtil.getInstance().toastLevel = AnalyticsAgentUtil.ToastLevel.events_with_params
        // A push-opened event on the bus becomes an analytics event whose params are taken from
        // eventData.
        EventBus.getDefault().publish(Event(hashMapOf("eventName" to "push_notification_opened",
            "eventData" to mapOf("message_id" to "m1")), "PushAnalyticsEvent", "PushAnalyticsEvent"))
        idle()
        assertTrue("push_notification_opened {message_id=m1}" in RecordingAgent.received)
        assertEquals("push_notification_opened {message_id=m1}", ShadowToast.getTextOfLatestToast())
        // Restores the default toast level so that later tests don't show toasts.
        AnalyticsAgentUtil.getInstance().toastLevel = AnalyticsAgentUtil.ToastLevel.none
    }

    @Test
    fun storagesKeepNamespacesAndEmptyValues() {
        val local = Storages.getStorages().getValue("local")
        // An empty string is stored as a value, unlike in DebugFeatures, where it removes the key.
        local.set("a", "", "ns1")
        local.set("b", "2", "ns1")
        local.set("c", "3", "ns2")
        assertTrue(local.namespaces.containsAll(listOf("ns1", "ns2")))
        // Setting a key to null removes it, and other keys in the namespace stay.
        local.set("b", null, "ns1")
        assertEquals(mapOf("a" to ""), local.getNamespace("ns1"))
        local.removeNamespace("ns1")
        // After removeNamespace, the namespace reads as null rather than empty, and other
        // namespaces keep their items.
        assertNull(local.getNamespace("ns1"))
        assertEquals("3", local.get("c", "ns2"))
        // The session id is kept in the session storage's default namespace.
        assertEquals(SessionStorage.get("session_id"), Storages.getStorages().getValue("session").get("session_id", "default"))
    }

    object Listener {
        val payloads = mutableListOf<Any>()
        /**
         * Its single KeyChanged parameter makes subscribeObject deliver only KeyChanged payloads.
         */
        @Subscribe fun onChanged(e: KeyChanged) { payloads += e.key }
    }

    @Test
    fun busDeliversByTopicPayloadTypeAndSourceAndLoggerKeepsData() {
        // Both subscriptions listen on topic "t"; the second adds a String payload type and a
        // "tracker" source filter.
        EventBus.objectRegistry().subscribeObject(Listener, "t")
        val milestones = mutableListOf<Any?>()
        EventBus.callbackRegistry().register("t", { milestones += it.payload }, String::class.java, "tracker", "g", null)
        EventBus.instance.publish(Event(KeyChanged("n", "k", "v"), "t", "x"))
        EventBus.instance.publish(Event("from tracker", "t", "tracker"))
        EventBus.instance.publish(Event("from elsewhere", "t", "other"))
        EventBus.instance.publish(Event(KeyChanged("n", "k2", "v"), "u", "x"))
        // Only the KeyChanged payload published on "t" reaches Listener; the one on "u" does not.
        assertEquals(listOf<Any>("k"), Listener.payloads)
        // The callback receives only the String sent from source "tracker".
        assertEquals(listOf<Any?>("from tracker"), milestones)

        // The error becomes an X-Ray event at error level. Its exception is added to the data as
        // text, and map entries with null values are dropped.
        APLogger.getLogger().error("T", "failed", IllegalStateException("boom"), mapOf("url" to "u", "none" to null))
        val event = synchronized(logged) { logged.last { it.category == "T" } }
        assertEquals(listOf("T", "failed", LogLevel.error.level), listOf(event.category, event.message, event.level))
        assertEquals("u", event.data!!["url"])
        assertTrue(event.data!!["exception"].toString().contains("IllegalStateException: boom"))
        assertTrue("none" !in event.data!!)
    }
}
