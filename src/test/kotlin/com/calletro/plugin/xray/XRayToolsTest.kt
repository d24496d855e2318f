/*
 * Robolectric tests of the screens X-Ray reaches from its log screen: the Tools page, the HTTP
 * tools editor of redirect rules and the storages browser. One more test checks that saved rules
 * really reroute the app's own requests. Each test launches the app with startXRay, opens a page
 * through openPage, and works it with the view and dialog helpers it shares with XRayPluginTest.
 * menu, answer and press idle the main looper after each click, so the next dialog or toast can be
 * read. Results are checked in process-wide state: DebugFeatures values, Storages contents,
 * toasts, the clipboard and the activities the log screen started.
 */
package com.calletro.plugin.xray

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.core.idle
import com.calletro.core.waitFor
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.network.RequestManipulator
import com.calletro.plugin.xray.sinks.MemorySink
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.storages.views.NamespaceView
import com.calletro.plugin.xray.storages.views.StorageItemView
import com.calletro.plugin.xray.storages.views.StorageView
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.storage.api.Storages
import com.calletro.ui.loaders.AppDataLoader
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

/** The X-Ray Tools, HTTP tools and Storages screens, opened from the log screen as the app does. */
@RunWith(RobolectricTestRunner::class)
class XRayToolsTest {

    @Test
    fun toolsPageSwitchesSharesAndOpensTools() {
        startXRay()
        // The remote plug-in configuration is set before the Tools page opens, so the page is
        // built with it.
        PluginManager.getInstance().setRemotePluginConfiguration("""{"plugins":[{"identifier":"quick-brick-storefront"}]}""")
        // TimingSink binds profile.csv's folder once per process, while each test gets its own folder
        ShadowEnvironment.setExternalStoragePublicDirectory(TimingSink.getTimingsFile().toPath().parent.parent.parent.parent)
        val log = openPage("Tools")
        val page = log.visiblePage()
        val share = page.findViewById<View>(R.id.btn_share_timings)
        // The share button stays hidden until timing logging is on.
        assertEquals(View.GONE, share.visibility)
        page.findViewById<SwitchCompat>(R.id.switchTimingLogging).performClick()
        assertTrue(XRayPlugin.instance()!!.settings.timingLogging!!)
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        // The share click starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, and
        // profile.csv goes out as a content URI, not a file path.
        val send = shadowOf(log).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://com.calletro.ui.xray.files/xray/profile.csv"), send.getParcelableExtra(Intent.EXTRA_STREAM))

        // The spinner's positions follow the ToastLevel ordinals.
        page.findViewById<Spinner>(R.id.cb_analytics_toasts).setSelection(AnalyticsAgentUtil.ToastLevel.events.ordinal)
        waitFor { AnalyticsAgentUtil.getInstance().toastLevel == AnalyticsAgentUtil.ToastLevel.events }
        // At toast level events, every logged analytics event is shown as a toast that carries its
        // name.
        AnalyticsAgentUtil.logEvent("tools_event")
        idle()
        assertEquals("tools_event", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.btn_dbg_storefront).performClick()
        assertEquals("calletro://quick-brick-storefront?debug=true", shadowOf(log).nextStartedActivity.dataString)
        // The interceptor switch is found by its text, which equals the flag's key.
        page.all<SwitchCompat>().single { it.text == DynamicInterceptors.EnableHttpInterceptors }.performClick()
        assertTrue(DynamicInterceptors.isEnabled())
        page.findViewById<View>(R.id.btn_dbg_http_tools).performClick()
        assertEquals(HttpToolsActivity::class.java.name, shadowOf(log).nextStartedActivity.component!!.className)
    }

    @Test
    fun httpToolsValidateSaveAndAddHostReplaceRules() {
        startXRay()
        val log = openPage("Tools")
        log.visiblePage().findViewById<View>(R.id.btn_dbg_http_tools).performClick()
        val http = Robolectric.buildActivity(HttpToolsActivity::class.java, shadowOf(log).nextStartedActivity).setup().get()
        val rules = http.findViewById<EditText>(R.id.ed_redirects)
        val apply = http.findViewById<View>(R.id.btn_apply)
        val errors = http.findViewById<TextView>(R.id.lbl_errors)
        // Errors are labelled by zero-based line: L2 "a  b" and L3 "(bad x" are rejected, while L0
        // the comment, L1 the blank line and L4 the valid rule pass.
        rules.setText("# comment\n\na  b\n(bad x\nhttp://a/(.*) http://b/\$1")
        assertFalse(apply.isEnabled)
        assertEquals(listOf("L2", "L3"), errors.text.lines().filter { it.startsWith("L") }.map { it.substringBefore(':') })
        // Empty text counts as valid, so apply is enabled and the errors are hidden.
        rules.setText("")
        assertTrue(apply.isEnabled)
        assertEquals(View.GONE, errors.visibility)

        // The add-rule dialog takes the old host and then the new host, and appends a rule made of
        // a regex and a replacement separated by one space.
        http.findViewById<View>(R.id.btn_add_rule).performClick()
        val hosts = latestDialog().all<EditText>()
        hosts[0].setText("old.example")
        hosts[1].setText("127.0.0.1:8765")
        press(AlertDialog.BUTTON_POSITIVE)
        val (regex, replacement) = rules.text.toString().split(' ')
        assertEquals("https://127.0.0.1:8765/p?q=1", "https://old.example:8443/p?q=1".replace(Regex(regex), replacement))
        apply.performClick()
        // Apply stores the editor's text unchanged under RedirectRulesKey.
        assertEquals(rules.text.toString(), DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appRequestsGoWhereTheSavedRulesSendThem() {
        startXRay()
        DebugFeatures.toggleFeatureFlag(DynamicInterceptors.EnableHttpInterceptors, true)
        val arrived = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // recorded before the answer, so the client's call returns only once it is seen here
            createContext("/") { arrived += it.requestURI.toString(); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            val target = "http://127.0.0.1:${server.address.port}"
            // the app's layout download, as a layout switch makes it
            for (path in listOf("first", "second")) {
                // A new rule is saved before each download, so the second request shows that a
                // changed rule takes effect; $1 keeps "layouts/redirected.json" under the new path
                // prefix.
                DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, "http://127\\.0\\.0\\.1:8765/(layouts/redirected\\.json) $target/$path/\$1")
                AppDataLoader.loadLayoutJson("redirected")
            }
            // No wait is needed, because each handler records its path before it answers.
            assertEquals(listOf("/first/layouts/redirected.json", "/second/layouts/redirected.json"), arrived)
            // The request logger keeps the URL as the app asked for it, before the rule rewrote
            // it.
            assertTrue(MemorySink.events().any { it.category == "NetworkRequestLogger" && it.data?.get("url") == "http://127.0.0.1:8765/layouts/redirected.json" })
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server bound to its
            // port.
            server.stop(0)
        }
    }

    @Test
    fun storagesBrowserEditsExportsAndImports() {
        startXRay()
        // getValue throws if no storage named "local" exists.
        val local = Storages.getStorages().getValue("local")
        local.set("color", "red", "colors")
        local.set(".namespace", "meta", "colors")
        val log = openPage("Storages")
        val page = log.visiblePage()
        // The page lists exactly the local and session storages, in that order.
        assertEquals(listOf("local", "session"), page.all<StorageView>().map { it.storageName })
        val storage = page.all<StorageView>().single { it.storageName == "local" }
        // The storage is expanded and then the namespace, so their rows enter the view tree.
        storage.findViewById<Switch>(R.id.cb_toggle).performClick()
        val ns = storage.all<NamespaceView>().single { it.namespace == "colors" }
        ns.findViewById<Switch>(R.id.cb_toggle).performClick()
        // The row is looked up again on each call, so it is found as it stands after every edit.
        fun item(name: String) = ns.all<StorageItemView>().single { it.name == name }

        // Adding "size" stores an empty value, while adding "color" again is refused with a toast
        // and the stored value is kept.
        for (key in listOf("size", "color")) {
            ns.all<Button>().single { it.text == "Add new item" }.performClick()
            answer(key)
        }
        assertEquals("", local.get("size", "colors"))
        assertEquals("Key with this name already exists", ShadowToast.getTextOfLatestToast())
        menu(item("color"), R.id.action_change)
        answer("blue")
        // A long press on a value copies it to the clipboard.
        item("color").findViewById<TextView>(R.id.lbl_value).performLongClick()
        assertEquals("blue", clipboardText())
        menu(item("color"), R.id.action_rename)
        answer("hue")
        // Rename moves the value, so the old key reads null and the new key holds "blue".
        assertEquals(null to "blue", local.get("color", "colors") to local.get("hue", "colors"))
        menu(item("size"), R.id.action_delete)
        assertNull(local.get("size", "colors"))
        // Change, rename and delete are all tried on the key that begins with a dot, and no dialog
        // is answered for them.
        for (action in listOf(R.id.action_change, R.id.action_rename, R.id.action_delete)) menu(item(".namespace"), action)
        assertEquals("meta", local.get(".namespace", "colors"))

        menu(item("hue"), R.id.action_export)
        // In the export dialog the negative button copies the JSON, and the export nests storage,
        // namespace and key even for one item.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("""{"local":{"colors":{"hue":"blue"}}}""", JSONObject(clipboardText()).toString())
        menu(ns, R.id.action_export)
        // The positive button writes the export to a file and reports its path in a toast.
        press(AlertDialog.BUTTON_POSITIVE)
        val file = File(ShadowToast.getTextOfLatestToast().removePrefix("File was saved to "))
        val exported = JSONObject(file.readText()).getJSONObject("local").getJSONObject("colors")
        // The namespace export includes the key that begins with a dot.
        assertEquals(mapOf(".namespace" to "meta", "hue" to "blue"), exported.keys().asSequence().associateWith { exported.getString(it) })
        menu(storage, R.id.action_export)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("blue", JSONObject(clipboardText()).getJSONObject("local").getJSONObject("colors").getString("hue"))
        menu(page, R.id.action_export)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(JSONObject(clipboardText()).has("session"))

        // The namespace is deleted whole, so the import below has to recreate it.
        menu(ns, R.id.action_delete)
        assertNull(local.getNamespace("colors"))
        menu(page, R.id.action_import)
        val pick = shadowOf(log).nextStartedActivityForResult.intent
        // The file is handed back as a file URI in the result, as a document picker returns it.
        shadowOf(log).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // A picked file changes nothing until the confirmation dialog's positive button is
        // pressed.
        assertNull(local.getNamespace("colors"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("blue", local.get("hue", "colors"))

        menu(page, R.id.action_import)
        val notJson = File.createTempFile("storages", ".json").apply { writeText("local: colors") }
        // A file that does not parse as JSON is rejected with a toast and nothing is imported.
        shadowOf(log).receiveResult(shadowOf(log).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notJson)))
        idle()
        assertEquals("The file is not a storages export", ShadowToast.getTextOfLatestToast())
    }

    /** The log screen opened from the X-Ray notification, showing the page titled [title]. */
    private fun openPage(title: String): LogActivity = openLog().also { log ->
        log.findViewById<ViewGroup>(R.id.cnt_tabs).all<Button>().single { it.text == title }.performClick()
        // The idle lets the fragment change started by the tab click take effect.
        idle()
    }

    /**
     * single() requires exactly one fragment that is not hidden.
     */
    private fun LogActivity.visiblePage() = supportFragmentManager.fragments.single { !it.isHidden }.requireView()

    private fun menu(owner: View, item: Int) {
        // The page and each storage, namespace and item view have their own actions button that
        // opens a popup menu.
        owner.findViewById<View>(R.id.btn_actions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the chosen item, and findItem returns null
        // if the menu has no such id.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    private fun answer(text: String) {
        latestDialog().all<EditText>().single().setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun press(button: Int) {
        // getButton returns null if the dialog has no button of that kind, so the click would
        // throw.
        latestDialog().getButton(button).performClick()
        idle()
    }

}
