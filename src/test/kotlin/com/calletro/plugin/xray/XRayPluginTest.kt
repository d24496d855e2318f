/*
 * Robolectric tests of the X-Ray plug-in inside a fully launched app. Each test calls startXRay,
 * which launches the app and waits until PluginManager lists the plug-in. It then changes settings
 * through saveSettings or through the log screen, which openLog opens from the plug-in's
 * notification. Results are read back from the sinks' static state, the shadowed notification,
 * shortcut and clipboard services, and the requests that XRayEndpoints recorded. The dialog
 * helpers always act on the latest shown dialog after idling the looper, so each step must open
 * its dialog before the next helper reads it.
 */
package com.calletro.plugin.xray

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutManagerCompat
import com.calletro.core.idle
import com.calletro.core.launchApp
import com.calletro.core.waitFor
import com.calletro.debugging.DebugFeatures
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.sinks.FileSink
import com.calletro.plugin.xray.sinks.MemorySink
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.xray.core.LogLevel
import config.LogLevelValue
import logging.LogcatSink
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.XRayEndpoints

@RunWith(RobolectricTestRunner::class)
class XRayPluginTest {
    /**
     * The getter runs on every access, so it always returns the application Robolectric created
     * for the current test, not one kept from an earlier test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsThePluginAndAppliesEachSetting() {
        val plugin = startXRay()
        assertTrue(PluginManager.getInstance().allInitiatedPlugins.any { it.instance === plugin })
        // An empty default handler is set before the settings turn crash reporting on, so the
        // handler read back below is whichever one is installed after saveSettings, and a
        // forwarded exception gets no further.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        plugin.saveSettings(plugin.settings.apply {
            adbLogLevel = LogLevelValue(LogLevel.error); memoryLogLevel = LogLevelValue(LogLevel.info)
            fileLogLevel = LogLevelValue(LogLevel.debug); notificationEnabled = true; shortcutEnabled = true
            crashReportingEnabled = true
        })
        // Memory is at info and the file at debug, so this debug event must reach the file sink
        // but not the memory sink.
        APLogger.debug("XRaySettings", "below memory threshold")
        APLogger.info("XRaySettings", "kept in memory")
        // A crash is simulated on the test thread, after which the memory sink must hold an event
        // that begins with "Uncaught exception".
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertEquals(LogLevel.error, LogcatSink.level)
        val memory = MemorySink.events().map { it.message }
        assertTrue("kept in memory" in memory && "below memory threshold" !in memory)
        assertTrue(memory.any { it.startsWith("Uncaught exception") })
        assertTrue(FileSink.file.readText().contains("below memory threshold"))
        // single() also fails if turning notificationEnabled on added a second notification next
        // to the one a fresh install shows.
        val notification = shadowOf(notificationManager()).allNotifications.single()
        assertEquals(listOf("Clear log", "Hide"), notification.actions.map { it.title.toString() })
        assertEquals(listOf("xray_log"), ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id })
        // The settings are saved as JSON under "settings" in the "xray" preferences, and the empty
        // default makes the check fail rather than throw when nothing was saved.
        assertTrue(context.getSharedPreferences("xray", Context.MODE_PRIVATE).getString("settings", "")!!.contains("\"crashReportingEnabled\":true"))

        // the notification's Hide action turns the setting off; the rest are turned off here
        notification.actions[1].actionIntent.send()
        // The PendingIntent's delivery is posted to the main looper, so the idle lets the Hide
        // action remove the notification before the check.
        idle()
        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
        plugin.saveSettings(plugin.settings.apply {
            // LogLevelValue() with no level turns a sink off, so the logcat level reads null and
            // the memory sink keeps nothing, not even an error.
            adbLogLevel = LogLevelValue(); memoryLogLevel = LogLevelValue(); shortcutEnabled = false; crashReportingEnabled = false
        })
        APLogger.error("XRaySettings", "memory is off")
        assertNull(LogcatSink.level)
        assertFalse(MemorySink.events().any { it.message == "memory is off" })
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(context).isEmpty())
        // The idle lets any update posted to the settings LiveData land, and its false comes from
        // the Hide action because this saveSettings never touched notificationEnabled.
        idle()
        assertEquals(false, plugin.getSettingsLiveData().value?.notificationEnabled)
    }

    @Test
    fun eventLogOffersCurlAndChangeDomain() {
        val plugin = startXRay()
        // Memory at debug keeps the info-level request event, so the log screen can list it.
        plugin.saveSettings(plugin.settings.apply { memoryLogLevel = LogLevelValue(LogLevel.debug) })
        DebugFeatures.toggleFeatureFlag("enable_http_interceptors", true)
        APLogger.info("NetworkRequestLogger", "GET http://old.example/a?b=1", mapOf("url" to "http://old.example/a?b=1", "method" to "GET",
            "requestBody" to "", "requestHeaders" to mapOf("Accept" to listOf("application/json"))))
        val events = openLog().findViewById<ViewGroup>(R.id.cnt_page).all<ListView>().first()
        // The row is found by its adapter item's text rather than by position, because other
        // events can be listed as well.
        val row = (0 until events.count).first { events.adapter.getItem(it).toString().contains("GET http://old.example/") }
        events.performItemClick(null, row, 0)
        chooseAction("CURL")
        val curl = latestDialog()
        assertTrue(curl.all<TextView>().any { it.text.startsWith("curl -X GET http://old.example/a?b=1 -H 'Accept: application/json'") })
        curl.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(clipboardText().startsWith("curl -X GET"))

        events.performItemClick(null, row, 0)
        chooseAction("Change domain")
        // The second field takes the new host, and the redirect rule saved last must carry the old
        // host as an escaped regex, "old\.example".
        latestDialog().apply { all<EditText>()[1].setText("127.0.0.1:8765") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(DebugFeatures.getStringValue("redirect")!!.lines().last().contains("old\\.example"))
    }

    @Test
    fun loggingScreenChangesSettingsAndActivatesRemoteLogging() {
        val plugin = startXRay()
        // Both remote targets start cleared, so the remote URL checks below begin from null.
        plugin.saveSettings(plugin.settings.apply { remoteLogUrl = null; targetIp = null })
        val activity = openLog()
        activity.findViewById<ViewGroup>(R.id.cnt_tabs).all<Button>().first { it.text == "Logging" }.performClick()
        idle()
        assertEquals("Logging", activity.title)
        val page = activity.supportFragmentManager.fragments.first { it is SettingsLoggingFragment }.requireView()
        // Each pair links a switch to a getter that reads plugin.settings fresh, and a click must
        // flip the value, with null counting as off: null before gives true after, true before
        // gives false after.
        for ((id, field) in listOf(R.id.switchNotification to { plugin.settings.notificationEnabled },
                R.id.switchCrashReporting to { plugin.settings.crashReportingEnabled },
                R.id.switchShortcut to { plugin.settings.shortcutEnabled },
                R.id.switchReactNativeDebugLogging to { plugin.settings.reactDebugEnabled })) {
            val before = field()
            page.findViewById<View>(id).performClick()
            assertEquals(before != true, field())
        }
        // The notification a fresh install shows is gone once its switch has been flipped in the
        // loop above.
        assertTrue(shadowOf(notificationManager()).allNotifications.isEmpty())
        // The spinner's position equals the level's number, so LogLevel.warning.level selects
        // warning; the sink changes asynchronously, hence the waitFor.
        page.findViewById<Spinner>(R.id.cbAdbLogLevel).setSelection(LogLevel.warning.level)
        waitFor { LogcatSink.level == LogLevel.warning }
        // The position one past the last level selects the entry that turns the file sink off,
        // which reads back as an empty LogLevelValue.
        page.findViewById<Spinner>(R.id.cbFileLogLevel).setSelection(LogLevel.values().size)
        waitFor { plugin.settings.fileLogLevel == LogLevelValue() }

        page.findViewById<View>(R.id.lbl_uuid).performClick()
        assertEquals(UUIDUtil.getUUID(), clipboardText())

        val remote = page.findViewById<Button>(R.id.btnRemoteLog)
        // Under the test server, PIN "0000" gets a 404 shown in a toast and leaves remoteLogUrl
        // null, while "4242" is accepted and sets a URL under /xray/remote/qa/.
        enterPin(remote, "0000")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
        assertNull(plugin.settings.remoteLogUrl)
        enterPin(remote, "4242")
        waitFor { remote.text == "Disable" && plugin.settings.remoteLogUrl == "http://127.0.0.1:8765/xray/remote/qa/" }
        // The list is cleared so that only batches sent after remote logging was turned on can
        // match.
        XRayEndpoints.batches.clear()
        APLogger.info("RemoteLog", "to the remote bucket")
        waitFor { XRayEndpoints.batches.any { it.first == "/xray/remote/qa/postBatchEvents" && it.second.contains("to the remote bucket") } }
        // A second click on the enabled button turns remote logging off and clears its key.
        remote.performClick()
        waitFor { remote.text == "Disabled" && plugin.settings.remoteLogKey == null }

        val ipLog = page.findViewById<Button>(R.id.btnIPLog)
        ipLog.performClick()
        latestDialog().apply { all<EditText>().single().setText("127.0.0.1:8765/xray/iplogger") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ipLog.text == "http://127.0.0.1:8765/xray/iplogger/" }
        ipLog.performClick()
        // The neutral button of the same dialog clears the IP target.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { ipLog.text == "Disabled" && plugin.settings.targetIp == null }
    }

    @Test
    fun sinksWriteTimingsSendBatchesAndWarnOfOversizedEvents() {
        val plugin = startXRay()
        // the timings file is fixed at first use; a later test's files folder must be made again
        TimingSink.getTimingsFile().parentFile!!.mkdirs()
        XRayEndpoints.batches.clear()
        plugin.saveSettings(plugin.settings.apply {
            // Memory at verbose keeps ValidationSink's warnings whatever their level.
            timingLogging = true; memoryLogLevel = LogLevelValue(LogLevel.verbose)
            // normalizeTargetUrl gives the same form the IP dialog saves, so batches go to
            // /xray/iplogger/postBatchEvents.
            targetIp = SettingsLoggingFragment.normalizeTargetUrl("127.0.0.1:8765/xray/iplogger")
        })
        // A 3000-character message and a 17000-character data value each make ValidationSink warn,
        // one about message size and one about data size.
        APLogger.info("Sinks", "x".repeat(3000))
        APLogger.debug("Sinks", "big data", mapOf("blob" to "y".repeat(17000)))
        // A timing row holds the subsystem between commas, and the file's first line is a header
        // that begins "time,total diff".
        waitFor { TimingSink.getTimingsFile().readLines().any { it.contains(",Sinks,") } }
        assertTrue(TimingSink.getTimingsFile().readLines().first().startsWith("time,total diff"))
        waitFor { XRayEndpoints.batches.any { it.first == "/xray/iplogger/postBatchEvents" && it.second.contains("big data") } }
        val warnings = MemorySink.events().filter { it.subsystem == "ValidationSink" }.map { it.message }
        assertTrue(warnings.any { it.contains("message size 3000") } && warnings.any { it.contains("data size") })
        plugin.saveSettings(plugin.settings.apply { timingLogging = false; targetIp = null })
    }

    @Test
    fun startupMilestonesReachTheAudienceEndpoint() {
        // The list is cleared before the launch, so only events from this start can match.
        XRayEndpoints.audienceEvents.clear()
        startXRay()
        // waitFor returns the matching event itself, whose fields are checked below.
        val event = waitFor { XRayEndpoints.audienceEvents.firstOrNull { it.get("event_name").asString == "app_presented" } }
        // app_launched comes before X-Ray starts: AudienceHelper, loaded at process start, kept it until then
        waitFor { XRayEndpoints.audienceEvents.any { it.get("event_name").asString == "app_launched" } }
        assertEquals(UUIDUtil.getUUID(), event.get("device_installation_uuid").asString)
        assertEquals("android", event.get("os").asString)
        assertEquals("1.0.0", event.get("app_version").asString)
    }

    /**
     * Opens the button's PIN dialog, types pin into its only field and confirms; single() fails if
     * the dialog has more than one field.
     */
    private fun enterPin(button: Button, pin: String) {
        button.performClick()
        latestDialog().apply { all<EditText>().single().setText(pin) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The event dialog's positive button opens a list of actions, and the item whose adapter value
     * equals name is clicked; first() throws NoSuchElementException if no item matches.
     */
    private fun chooseAction(name: String) {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val list = latestDialog().listView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
        idle()
    }

}

// Shared with XRayToolsTest.

/** Opens the log screen the way the app does: the tap on the X-Ray notification, which a fresh install shows. */
internal fun openLog(): LogActivity {
    // The content PendingIntent is unwrapped to the Intent saved in it, so LogActivity starts with
    // the same extras; single() needs exactly one notification.
    val tap = shadowOf(shadowOf(notificationManager()).allNotifications.single().contentIntent).savedIntent
    // The idle after setup lets the work the screen posted on creation run before the test reads
    // its views.
    return Robolectric.buildActivity(LogActivity::class.java, tap).setup().get().also { idle() }
}

/** The app launched; the X-Ray plug-in that this start created. */
internal fun startXRay(): XRayPlugin {
    launchApp()
    // The plug-in is registered asynchronously after launch, and the safe cast to XRayPlugin?
    // keeps a missing entry null so waitFor keeps polling.
    return waitFor { PluginManager.getInstance().allInitiatedPlugins.firstOrNull { it.plugin.identifier == "xray" }?.instance as XRayPlugin? }
}

/**
 * Idles first so that a dialog whose show was posted to the looper is the latest one; the cast
 * throws if the latest dialog is not an AlertDialog.
 */
internal fun latestDialog(): AlertDialog {
    idle()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * The receiver must be a View or an AlertDialog, since views casts anything else to View.
 */
internal inline fun <reified T : View> Any.all(): List<T> = views(this).filterIsInstance<T>()

internal fun views(root: Any): List<View> {
    // An AlertDialog is walked from its window's decor view, so its buttons, list and fields are
    // included.
    val top = if (root is AlertDialog) root.window!!.decorView else root as View
    // Depth-first order, with each parent listed before its children.
    return listOf(top) + if (top is ViewGroup) (0 until top.childCount).flatMap { views(top.getChildAt(it)) } else emptyList()
}

private fun notificationManager() = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

internal fun clipboardText(): String {
    // Idles first so a copy posted to the looper has finished; primaryClip!! throws if nothing was
    // copied.
    idle()
    return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
}
