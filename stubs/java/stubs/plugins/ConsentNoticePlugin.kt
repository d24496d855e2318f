package stubs.plugins

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.cmp.IUserConsent

/**
 * Stand-in for the third-party consent (CMP) plug-in the app loads but does not hold: shows the
 * `notice` of its configuration in a dialog at startup and completes when the user answers; without a
 * notice it reports an error.
 */
class ConsentNoticePlugin : IUserConsent, GenericPluginI {
    private var notice: String? = null

    override fun setPluginModel(plugin: Plugin) {
        notice = plugin.configuration?.get("notice")
    }

    override fun presentStartupNotice(activity: Activity, listener: IUserConsent.IListener) {
        val text = notice ?: return listener.onError("No consent notice configured", null)
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onComplete() }
            .show()
    }
}
