/*
 * Shows the X-Ray pages in one container, with exactly one visible at a time. onCreate adds the
 * pages once, with all but the first hidden. onStart builds one button per page from the titles
 * their views carry, once the views exist. A tapped button shows its page and hides the others.
 * submitPin activates a remote log bucket and, on success, stores its URL and key through
 * XRayPlugin.saveSettings.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.remoteprovision.RemoteBucket
import com.calletro.plugin.xray.ui.fragments.EventLogFragmentEx
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment
import com.calletro.plugin.xray.ui.fragments.SettingsToolsFragment
import com.calletro.plugin.xray.ui.fragments.StoragesFragment
import com.calletro.util.APLogger
import model.ActivationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The X-Ray log screen: the Events, Logging, Tools and Storages pages, one shown at a time, picked
 * from a row of buttons titled by each page's `fragment_title_tag`.
 */
class LogActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LogActivity"
    }

    /**
     * The row of page buttons, filled once per activity instance in onStart.
     */
    private lateinit var tabs: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xray_activity_log)
        tabs = findViewById(R.id.cnt_tabs)
        // A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            // The list order decides which page starts visible and the order of the buttons, since
            // the fragment manager lists fragments in the order they were added.
            listOf(
                EventLogFragmentEx(),
                SettingsLoggingFragment.newInstance(),
                SettingsToolsFragment.newInstance(),
                StoragesFragment.newInstance()
            ).forEachIndexed { i, page ->
                transaction.add(R.id.cnt_page, page)
                // Only the first page, the event log, stays visible at start.
                if (i > 0) transaction.hide(page)
            }
            transaction.commit()
        }
    }

    // The pages' views, and so their titles, exist only once the activity has started.
    override fun onStart() {
        super.onStart()
        // onStart runs again after each stop; returning here keeps the buttons from being
        // duplicated. A recreated activity has a new, empty row and builds it again.
        if (tabs.childCount > 0) return
        for (page in supportFragmentManager.fragments) {
            tabs.addView(Button(this).apply {
                // Null when the page's view has no title tag, which leaves the button unlabelled.
                text = titleOf(page)
                setOnClickListener { showPage(page) }
            })
            // The activity title follows whichever page is not hidden.
            if (!page.isHidden) title = titleOf(page)
        }
    }

    private fun titleOf(page: Fragment) = page.view?.getTag(R.id.fragment_title_tag) as? String

    /**
     * Shows the chosen page and hides every other page in one transaction, so two pages are never
     * visible together.
     */
    private fun showPage(page: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        for (other in supportFragmentManager.fragments) {
            if (other === page) transaction.show(other) else transaction.hide(other)
        }
        transaction.commit()
        // Set at once, while the transaction itself is committed asynchronously.
        title = titleOf(page)
    }

    /**
     * Activates the remote log bucket [pin] names; on success its URL and key go into the settings,
     * on failure a message is shown and nothing changes.
     */
    fun submitPin(pin: String) {
        // The request runs asynchronously; runOnUiThread below makes the UI work run on the main
        // thread whatever thread the callback uses.
        RemoteBucket.activateBucket(pin).enqueue(object : Callback<ActivationResponse> {
            override fun onResponse(call: Call<ActivationResponse>, response: Response<ActivationResponse>) {
                val activation = response.body()
                runOnUiThread {
                    // Success needs both a 2xx code and a parsed body; any other result reports
                    // the code and message, for example "404 Not Found".
                    if (response.isSuccessful && activation != null) {
                        enableRemoteLog(activation)
                    } else {
                        showPinFailure("${response.code()} ${response.message()}")
                    }
                }
            }

            override fun onFailure(call: Call<ActivationResponse>, t: Throwable) {
                // A throwable without a message is shown as "null".
                runOnUiThread { showPinFailure(t.message) }
            }
        })
    }

    private fun enableRemoteLog(activation: ActivationResponse) {
        // If the plug-in has not been started, the activation result is dropped without notice.
        val plugin = XRayPlugin.instance() ?: return
        // This is a copy from getSettings, so the two assignments take effect only through
        // saveSettings below.
        val settings = plugin.settings
        settings.remoteLogUrl = activation.remote_log_url
        settings.remoteLogKey = activation.remote_log_key
        // Saving persists the settings and applies them. Because the URL changed, apply replaces
        // the remote log sink using the new key, and the new settings are then published.
        plugin.saveSettings(settings)
    }

    private fun showPinFailure(reason: String?) {
        APLogger.warn(TAG, "PIN activation failed: $reason")
        Toast.makeText(this, "PIN activation failed: $reason", Toast.LENGTH_LONG).show()
    }
}
