/*
 * Exercises plugin loading under Robolectric, starting the stub server and app process before each
 * test. The tests cover the loader cache's fetch, revalidation and failure paths, and creating
 * declared plugins from a remote JSON configuration. They also cover consent and player-dependency
 * routing, the consent chain and the main activity's preload sequence. Two nested classes stand in
 * for app code: StepsActivity records each preload step and can fail the first one, and Receiver
 * is created by the plugin manager from its class name and records the dependency events it gets.
 */
package com.calletro.plugin_manager

import androidx.appcompat.app.AppCompatActivity
import com.calletro.core.idle
import com.calletro.core.startServerAndProcess
import com.calletro.core.waitFor
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.cmp.ConsentManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.ui.loaders.MainActivityPreloadSequence
import com.calletro.ui.utils.runConsent
import com.calletro.util.exception.APException
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import io.reactivex.Completable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.plugins.ConsentNoticePlugin
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginLoadingTest {

    @Before
    fun startApp() = startServerAndProcess()

    @Test
    fun fetchRevalidatesKeepsTheSourceUrlAndFails() {
        val cache = LoaderCache.default
        val url = APAppMetaData.buildUrl("layouts", "layout.json")
        // The key carries the current nano time, so an entry left in the cache by an earlier run
        // cannot satisfy this test.
        val key = "test-${System.nanoTime()}"
        val fetched = cache.fetch(url, key)
        assertEquals(File("stubs/cdn/layouts/layout.json").readText(), fetched.value)
        // A newly constructed LoaderCache returns the same entry, so cached entries are not held
        // per instance.
        assertEquals(fetched, LoaderCache().getCached(key))

        // With the stored etag matching the server's, the fetch keeps the cached value "unchanged"
        // rather than taking the file body.
        cache.cache(key, "unchanged", fetched.etag)
        assertEquals("unchanged", cache.fetch(url, key).value)
        // A mismatched etag makes the fetch take the server's body again, giving back the same
        // entry as the first fetch.
        cache.cache(key, "stale", "\"other\"")
        assertEquals(fetched, cache.fetch(url, key))

        // Both a 404 from the stub server and a port nothing listens on surface as
        // APConnectionException.
        assertThrows(APException.APConnectionException::class.java) { cache.fetch(APAppMetaData.buildUrl("layouts", "none.json"), "$key-404") }
        assertThrows(APException.APConnectionException::class.java) { cache.fetch("http://127.0.0.1:1/x.json", "$key-down") }
        // A failed fetch stores nothing under its key.
        assertNull(cache.getCached("$key-404"))
    }

    @Test
    fun declaredPluginsAreCreatedOnceAndMissingClassesSkipped() {
        val manager = PluginManager.getInstance()
        val json = """{"plugins":[{"identifier":"t_missing","type":"general","class_name":"no.such.Plugin"},
            {"identifier":"t_receiver","type":"player","class_name":"${Receiver::class.java.name}","configuration":{"k":"v"}}]}"""
        // The configuration is set twice with identical JSON: the first call creates the receiver,
        // and the second must reuse it.
        manager.setRemotePluginConfiguration(json)
        // Receiver is created from its class name in the JSON, so the instance can be cast back to
        // the nested class.
        val receiver = manager.allInitiatedPlugins.single { it.plugin.identifier == "t_receiver" }.instance as Receiver
        manager.setRemotePluginConfiguration(json)

        // The same instance is still listed under the player type after the second call.
        assertSame(receiver, manager.getInitiatedPlugins(Plugin.Type.PLAYER).single { it.plugin.identifier == "t_receiver" }.instance)
        // The entry's "configuration" object reaches the plugin through setPluginModel.
        assertEquals(mapOf("k" to "v"), receiver.model!!.configuration)
        // The entry whose class cannot be found is skipped without failing the rest of the
        // configuration.
        assertTrue(manager.allInitiatedPlugins.none { it.plugin.identifier == "t_missing" })
        // Plugins not named in the remote JSON, such as the default theme, stay in the map.
        assertTrue(manager.pluginsMap.getValue(Plugin.Type.GENERAL).any { it.identifier == "default_theme" })
        // The stored configuration is the exact string given last.
        assertEquals(json, manager.getConfigurationsJson())
    }

    @Test
    fun consentAndDependencyPluginCalls() {
        // Loads the stub plugin configuration, which declares exactly one consent plugin.
        DataLoader.loadPluginConfigurations()
        assertTrue(ConsentManager.hasConsentPlugins())
        assertTrue(ConsentManager.getConsentPlugins().single() is ConsentNoticePlugin)

        PluginManager.getInstance().setRemotePluginConfiguration(
            """{"plugins":[{"identifier":"t_dependency","type":"player","class_name":"${Receiver::class.java.name}"}]}"""
        )
        val receiver = PluginManager.getInstance().allInitiatedPlugins.single { it.plugin.identifier == "t_dependency" }.instance
        val sender = object : SenderPlugin {
            override fun getDependencyType() = "player"
        }
        // The sender must be initialised before triggerEvent, which delivers to receivers whose
        // dependency type matches the sender's, here "player".
        PlayerDependencyPluginManager.initDependentPlugin(sender)
        PlayerDependencyPluginManager.triggerEvent("play", sender)
        assertEquals(listOf("play"), (receiver as Receiver).events)
        // After removal the manager holds no receiver list for this sender at all, not an empty
        // one.
        PlayerDependencyPluginManager.removeReceiverPlugins(sender)
        assertNull(PlayerDependencyPluginManager.getReceiverPlugins(sender))
    }

    @Test
    fun consentChainStopsAtFirstFailingNotice() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The first plugin has no configuration, so it has no "notice" to show.
        val noNotice = PluginManager.InitiatedPlugin(Plugin("a", Plugin.Type.GENERAL, null, false, null), ConsentNoticePlugin())
        val withNotice = Plugin("b", Plugin.Type.GENERAL, null, false, mapOf("notice" to "n"))
        val next = PluginManager.InitiatedPlugin(withNotice, ConsentNoticePlugin().apply { setPluginModel(withNotice) })

        // runConsent walks the plugins in list order and reports the outcome through the
        // Completable's emitter.
        val observer = Completable.create { runConsent(activity, listOf(noNotice, next), it) }.test()
        // Drains the main looper so the consent chain runs to its end before the checks.
        idle()

        observer.assertError { it.message == "No consent notice configured" }
        // No dialog shown means the second plugin, which does have a notice, never ran.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun preloadSequenceRunsStepsInOrderAndStopsAtAFailure() {
        val ok = Robolectric.buildActivity(StepsActivity::class.java).setup().get()
        // failConsent makes every step throw, so the very first step, consent, fails.
        val failing = Robolectric.buildActivity(StepsActivity::class.java).setup().get().apply { failConsent = true }
        MainActivityPreloadSequence.configure(ok).run()
        MainActivityPreloadSequence.configure(failing).run()

        // Both sequences run asynchronously; this waits until the ok one has all six steps and the
        // failing one has started.
        waitFor { ok.steps.size >= 6 && failing.steps.isNotEmpty() }
        // Idling afterwards gives the failing sequence room to run more steps, so the check below
        // can see that it stopped.
        idle()
        // Hooks run once with false before the UI layer starts and once with true after the UI is
        // shown.
        assertEquals(listOf("consent", "hooks false", "ui", "intro", "show", "hooks true"), ok.steps)
        assertEquals(listOf("consent"), failing.steps)
    }

    class StepsActivity : AppCompatActivity(), MainActivityPreloadSequence.IMainActivity {
        val steps = mutableListOf<String>()
        var failConsent = false

        /**
         * Each step records its name before the check, so a failing step still appears in steps.
         */
        private fun step(name: String) = Completable.fromAction {
            steps += name
            check(!failConsent) { "declined" }
        }

        override fun executeConsentHooks() = step("consent")
        override fun executeHooks(isColdStart: Boolean) = step("hooks $isColdStart")
        override fun initializeUILayer() = step("ui")
        override fun playVideoIntroIfPresent() = step("intro")
        override fun showUI() = step("show")
    }

    /**
     * Implements both plugin interfaces so the plugin manager can create and configure it and the
     * player dependency manager can route events to it.
     */
    class Receiver : ReceiverPlugin, GenericPluginI {
        var model: Plugin? = null
        val events = mutableListOf<String>()

        override fun setPluginModel(plugin: Plugin) {
            model = plugin
        }

        override fun getDependencyType() = "player"
        override fun receiveEvent(eventName: String, sender: SenderPlugin) {
            events += eventName
        }
    }
}
