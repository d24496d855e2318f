/*
 * Inflates the plugin's logging settings screen. It shows and edits notification, crash-reporting,
 * shortcut and debug switches, four log-level spinners, a remote-log button and a target-address
 * button. Each control reads its starting value from plugin.settings and writes back by changing
 * that object and calling saveSettings, mostly through updateSettings. The two button labels are
 * redrawn by observers on the settings LiveData, tied to the view lifecycle. Spinner positions map
 * to log levels by index, with one extra last entry for off.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.xray.core.LogLevel
import com.calletro.plugin.xray.R
import config.EffectiveSettings
import config.LogLevelValue
import clipboard.ClipboardHelper
import extensions.onItemSelected

class SettingsLoggingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): SettingsLoggingFragment {
            return SettingsLoggingFragment()
        }

        // Positions past the known levels stand for the "off" entry
        fun levelForPosition(position: Int): LogLevelValue {
            return if (LogLevel.values().size <= position) {
                LogLevelValue()
            } else {
                LogLevelValue(LogLevel.values()[position])
            }
        }

        /**
         * Fills the spinner with every LogLevel name in enum order plus a final "off" entry, so
         * the list has one more entry than the enum. It then preselects the current value and
         * attaches the listener, which receives the raw position for levelForPosition to map back.
         */
        fun bindLogLevel(
            spinner: Spinner,
            current: LogLevelValue?,
            listener: (Int) -> Unit
        ) {
            val context = spinner.context
            val values: MutableList<String?> = ArrayList()
            for (logLevel in LogLevel.values()) {
                values.add(logLevel.name)
            }
            values.add("off")

            spinner.adapter = ArrayAdapter(
                context, android.R.layout.simple_list_item_1, values
            )

            val level = current?.level
            // A null LogLevelValue or a null level inside it selects the trailing "off" entry,
            // whose index equals the enum size.
            if (level == null) {
                spinner.setSelection(LogLevel.values().size)
            } else {
                // The level's own level number is used directly as the spinner index.
                spinner.setSelection(level.level)
            }
            // The listener is attached in a posted runnable, so it is registered only after the
            // setSelection call above has been made.
            spinner.post { bindSpinnerSelection(spinner, listener) }
        }

        fun normalizeTargetUrl(value: String): String {
            var url = value
            if (!url.startsWith("ws")) { //wss or ws
                if (!url.startsWith("https://")) {
                    if (!url.startsWith("http://")) {
                        url = "http://$url"
                    }
                }
                if (!url.endsWith("/")) {
                    url = "$url/"
                }
            }
            return url
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.xray_fragment_settings_logging, container, false)
        // Tags the root view with a title string under fragment_title_tag, for code that reads
        // that tag.
        v.setTag(R.id.fragment_title_tag, "Logging")
        val plugin = XRayPlugin.instance()
        // Without a plugin instance, the inflated layout is returned with no values or listeners
        // bound.
        if (plugin != null) {
            val settings = plugin.settings

            //Switches
            val swcNotification = v.findViewById<SwitchCompat>(R.id.switchNotification)
            // The comparison with true treats a null setting as unchecked. The same pattern is
            // used for the other switches.
            swcNotification.isChecked = true == settings.notificationEnabled
            swcNotification.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onNotificationToggled(plugin, buttonView, isChecked)
            }

            //Crash reporting
            val swcCrash = v.findViewById<SwitchCompat>(R.id.switchCrashReporting)
            swcCrash.isChecked = true == settings.crashReportingEnabled
            swcCrash.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onCrashReportingToggled(plugin, buttonView, isChecked)
            }

            //Enable shortcut
            val swcShortcut = v.findViewById<SwitchCompat>(R.id.switchShortcut)
            swcShortcut.isChecked = true == settings.shortcutEnabled
            swcShortcut.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onShortcutToggled(plugin, buttonView, isChecked)
            }


            //Adb log level
            val adbSpinner = v.findViewById<Spinner>(R.id.cbAdbLogLevel)
            // Each spinner's callback writes only its own level field. For example, picking
            // position 0 on this spinner stores the first LogLevel value as adbLogLevel and saves.
            bindLogLevel(adbSpinner, settings.adbLogLevel) { position: Int ->
                updateSettings(plugin
                ) { effectiveSettings: EffectiveSettings ->
                    effectiveSettings.adbLogLevel = levelForPosition(
                        position
                    )
                }
            }

            //Memory log level
            val memSpinner = v.findViewById<Spinner>(R.id.cbMemoryLogLevel)
            bindLogLevel(memSpinner, settings.memoryLogLevel) { position: Int ->
                updateSettings(plugin
                ) { effectiveSettings: EffectiveSettings ->
                    effectiveSettings.memoryLogLevel = levelForPosition(
                        position
                    )
                }
            }

            //File log level
            val fileSpinner = v.findViewById<Spinner>(R.id.cbFileLogLevel)
            bindLogLevel(fileSpinner, settings.fileLogLevel) { position: Int ->
                updateSettings(plugin
                ) { effectiveSettings: EffectiveSettings ->
                    effectiveSettings.fileLogLevel = levelForPosition(
                        position
                    )
                }
            }

            //React log level
            val reactSpinner = v.findViewById<Spinner>(R.id.cbReactLogLevel)
            bindLogLevel(reactSpinner, settings.reactLogLevel) { position: Int ->
                updateSettings(plugin
                ) { effectiveSettings: EffectiveSettings ->
                    effectiveSettings.reactLogLevel = levelForPosition(
                        position
                    )
                }
            }

            //React debug
            val reactDebugSwitch =
                v.findViewById<SwitchCompat>(R.id.switchReactNativeDebugLogging)
            reactDebugSwitch.isChecked = true == settings.reactDebugEnabled
            reactDebugSwitch.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onReactDebugToggled(plugin, buttonView, isChecked)
            }

            //Remote log
            val remoteLogContainer = v.findViewById<ViewGroup>(R.id.cnt_remoteLog)
            val uuidLabel = remoteLogContainer.findViewById<TextView>(R.id.lbl_uuid)
            // The label shows the identifier returned by UUIDUtil, and tapping it copies that
            // identifier to the clipboard.
            uuidLabel.text = UUIDUtil.getUUID()
            uuidLabel.setOnClickListener { view: View? ->
                copyUuid(
                    uuidLabel,
                    view
                )
            }

            //Remote log button
            val btnRemoteLog = v.findViewById<Button>(R.id.btnRemoteLog)
            btnRemoteLog.setOnClickListener { view: View? -> toggleRemoteLogging(plugin) }
            // Sets the label once from the current settings. The observer below then keeps it in
            // step with later settings emissions while the view lifecycle is active.
            updateRemoteLogButton(btnRemoteLog, settings)

            plugin.getSettingsLiveData().observe(viewLifecycleOwner) { updateRemoteLogButton(btnRemoteLog, it) }

            //IP Log
            val btnIpLog = v.findViewById<Button>(R.id.btnIPLog)
            // Shows the stored target address itself when one is set, otherwise the disabled
            // label.
            updateIpLogButton(btnIpLog, settings)

            btnIpLog.setOnClickListener { view: View? -> showTargetIpDialog(plugin) }

            // This is a second observer on the same LiveData, separate from the remote-log one, so
            // each emission updates both buttons.
            plugin.getSettingsLiveData().observe(viewLifecycleOwner) { updateIpLogButton(btnIpLog, it) }
        }
        return v
    }

    /**
     * Acts as a toggle on whether remoteLogUrl is set. With no URL, it asks for a PIN. With a URL,
     * it clears the remote-log URL and key and saves.
     */
    private fun toggleRemoteLogging(plugin: XRayPlugin) {
        val settings = plugin.settings
        if (settings.remoteLogUrl.isNullOrEmpty()) {
            val activity: FragmentActivity = requireActivity()
            val input = EditText(activity)
            AlertDialog.Builder(activity)
                .setView(input)
                .setTitle("PIN")
                .setPositiveButton(android.R.string.ok) { dialog: DialogInterface, which: Int ->
                    val pin = input.text.toString()
                    // An empty PIN is ignored. The PIN is passed on only when the hosting activity
                    // is a LogActivity, otherwise nothing happens.
                    if (pin.isNotEmpty()) {
                        (activity as? LogActivity)?.submitPin(pin)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            // Both URL and key are cleared together before a single save.
            settings.remoteLogUrl = null
            settings.remoteLogKey = null
            plugin.saveSettings(settings)
        }
    }

    /**
     * A non-empty remoteLogUrl selects the disable label. Null or empty selects the other label.
     */
    private fun updateRemoteLogButton(btn: Button, settings: EffectiveSettings) {
        btn.text = if (settings.remoteLogUrl?.isNotEmpty() == true) {
            getString(R.string.btn_xray_remote_logz_disable)
        } else {
            getString(R.string.btn_xray_remote_zapp_disabled)
        }
    }

    private fun updateIpLogButton(btn: Button, settings: EffectiveSettings) {
        btn.text = if (settings.targetIp?.isNotEmpty() == true) {
            settings.targetIp
        } else {
            getString(R.string.btn_xray_remote_zapp_disabled)
        }
    }

    /**
     * The input starts with the stored target. Neutral clears it, OK stores the normalized text,
     * and Cancel changes nothing.
     */
    private fun showTargetIpDialog(plugin: XRayPlugin) {
        val settings = plugin.settings
        val input = EditText(requireActivity())
        input.setText(settings.targetIp)
        AlertDialog.Builder(requireActivity())
            .setView(input)
            .setTitle(R.string.dlg_xray_remote_target_ip_title)
            .setNeutralButton(R.string.btn_xray_remote_logz_disable) { dialog, which ->
                clearRemoteTarget(settings, plugin, dialog, which)
            }
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                saveTargetIp(input, settings, plugin, dialog, which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

private fun clearRemoteTarget(
    settings: EffectiveSettings,
    plugin: XRayPlugin,
    dialog: DialogInterface,
    which: Int
) {
    // Sets targetIp to null on the same settings object that was read when the dialog opened, then
    // saves it.
    settings.targetIp = null
    plugin.saveSettings(settings)
}

private fun saveTargetIp(
    input: EditText,
    settings: EffectiveSettings,
    plugin: XRayPlugin,
    dialog: DialogInterface,
    which: Int
) {
    val url = input.text.toString()

    if (url == settings.targetIp) {
        //no change
        return
    }

    // The value is stored in normalized form, so the IP button then shows the address with its
    // added scheme and trailing slash.
    settings.targetIp = SettingsLoggingFragment.normalizeTargetUrl(url)
    plugin.saveSettings(settings)
}

private fun onNotificationToggled(
    plugin: XRayPlugin,
    buttonView: CompoundButton,
    isChecked: Boolean
) {
    // Stores the switch state as notificationEnabled through the shared read, modify and save
    // path.
    updateSettings(plugin) { settings: EffectiveSettings -> settings.notificationEnabled = isChecked }
}

private fun copyUuid(uuidLabel: TextView, view: View?) {
    // The identifier is read again from UUIDUtil rather than taken from the label text, then a
    // confirmation toast is shown.
    ClipboardHelper.copy(uuidLabel.context, UUIDUtil.getUUID(), "UUID")
    Toast.makeText(uuidLabel.context, R.string.msg_uuid_copied, Toast.LENGTH_LONG).show()
}

private fun onCrashReportingToggled(
    plugin: XRayPlugin,
    buttonView: CompoundButton,
    isChecked: Boolean
) {
    // Stores the switch state as crashReportingEnabled and saves.
    updateSettings(plugin) { settings: EffectiveSettings ->
        settings.crashReportingEnabled = isChecked
    }
}

private fun onShortcutToggled(
    plugin: XRayPlugin,
    buttonView: CompoundButton,
    isChecked: Boolean
) {
    // Stores the switch state as shortcutEnabled and saves.
    updateSettings(plugin) { settings: EffectiveSettings -> settings.shortcutEnabled = isChecked }
}

private fun onReactDebugToggled(
    plugin: XRayPlugin,
    buttonView: CompoundButton,
    isChecked: Boolean
) {
    // Stores the switch state as reactDebugEnabled and saves.
    updateSettings(plugin) { settings: EffectiveSettings -> settings.reactDebugEnabled = isChecked }
}

private fun updateSettings(
    plugin: XRayPlugin,
    block: (EffectiveSettings) -> Unit
) {
    // Reads the plugin's settings, lets the block change fields on that object, and saves it.
    // Every switch and spinner handler writes through here, so each user change causes one save.
    val settings = plugin.settings
    block.invoke(settings)
    plugin.saveSettings(settings)
}

private fun bindSpinnerSelection(
    spinner: Spinner,
    listener: (Int) -> Unit
) {
    // Forwards each selected position to the listener through the onItemSelected extension, with
    // no filtering of repeated positions.
    spinner.onItemSelected { position: Int -> listener.invoke(position) }
}
