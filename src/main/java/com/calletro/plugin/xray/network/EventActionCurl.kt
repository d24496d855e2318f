/*
 * Turns a logged network request's method, url, headers and body into a single curl command line.
 * It shows the command in a dialog whose positive button copies it to the clipboard.
 */
package com.calletro.plugin.xray.network

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import clipboard.ClipboardHelper
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment
import java.lang.ref.WeakReference

class EventActionCurl(val activityRef : WeakReference<FragmentActivity>) : EventLogFragment.EventAction {
    override fun apply(event: Event) {
        val data = event.data

        if (data != null) {
            val url = data["url"]?.toString()
            val body = data["requestBody"]?.toString()
            val method = data["method"]
            val headers = ArrayList<Pair<String, String>>()
            // A header may carry several values, and each value becomes its own -H flag, so two
            // Accept values give two flags.
            val headersMap = data["requestHeaders"] as? Map<String, List<String>>
            headersMap?.forEach { headersEntry ->
                headersEntry.value.forEach { headerValue ->
                    headers.add(Pair(headersEntry.key, headerValue))
                }
            }

            val headerString = when (headers.isEmpty()) {
                true -> ""
                // Each single quote is replaced by '\'' (close the quote, add an escaped quote,
                // reopen). For example, X: it's becomes 'X: it'\''s', which the shell reads back
                // as the original text.
                false -> headers.joinToString(" ") { "-H '${"${it.first}: ${it.second}".replace("'", "'\\''")}'" }
            }

            val bodyString = when (body.isNullOrEmpty()) {
                true -> ""
                // Uses the same quote escaping as the headers. A null or empty body adds no -d
                // flag.
                false -> "-d '${body?.replace("'", "'\\''")}'"
            }

            val curlString = "curl -X $method $url $headerString $bodyString"
            // The dialog is shown only while the weakly held activity still exists.
            activityRef.get()?.also { activity ->
                AlertDialog.Builder(activity)
                    .setTitle("CURL")
                    .setMessage(curlString)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.copy) { _, _ ->
                        ClipboardHelper.copy(activity, curlString, "cURL")
                    }
                    .show()
            }
        }
    }

    override fun isApplicable(event: Event): Boolean = event.category.contains("NetworkRequestLogger")

    override fun name(): String = "CURL"
}
