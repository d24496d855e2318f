/*
 * Shows a two-field dialog. On OK, if both fields are non-empty after trimming, the built rule is
 * passed to onRule; cancel or an empty field gives no callback.
 */
package dialogs

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

/**
 * Asks for a host and the host its requests should go to, and hands back one RequestManipulator
 * rule line, "<regex> <replacement>".
 */
object RedirectRuleDialog {
    @JvmStatic
    fun show(context: Context, onRule: (String) -> Unit, host: String? = null) {
        // Prefilled with host when one is given; setText(null) leaves the field empty.
        val from = EditText(context).apply { hint = "Host (host or host:port)"; setSingleLine(true); setText(host) }
        val to = EditText(context).apply { hint = "New host (host or host:port)"; setSingleLine(true) }
        AlertDialog.Builder(context)
            .setTitle("Replace host")
            .setView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(from)
                addView(to)
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val oldHost = from.text.toString().trim()
                val newHost = to.text.toString().trim()
                if (oldHost.isNotEmpty() && newHost.isNotEmpty()) onRule(hostReplaceRule(oldHost, newHost))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The rule matches the whole URL on [host] with any port; the scheme, path and query are kept
     * and the host (and port) become [newHost].
     */
    private fun hostReplaceRule(host: String, newHost: String) =
        "(https?)://${host.replace(".", "\\.")}(:\\d+)?(/.*)? \$1://$newHost\$3"
}
