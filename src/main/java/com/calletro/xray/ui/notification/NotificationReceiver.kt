/*
 * Turns taps on the X-Ray notification into actions: createBroadcast builds a PendingIntent that
 * delivers one action string back to this receiver, and onReceive either empties the in-memory
 * sink or saves settings with the notification turned off.
 */
package com.calletro.xray.ui.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.MemorySink

class NotificationReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CLEAR = "com.calletro.xray.action.CLEAR"
        const val ACTION_HIDE = "com.calletro.xray.action.HIDE"

        fun createBroadcast(context: Context, action: String): PendingIntent {
            // Every action uses request code 1, but intents with different actions do not match,
            // so each action keeps its own PendingIntent.
            return PendingIntent.getBroadcast(
                context, 1, Intent(context, NotificationReceiver::class.java)
                    .setAction(action),
                pendingIntentFlags
            )
        }

        @JvmField
        val pendingIntentFlags: Int =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                PendingIntent.FLAG_CANCEL_CURRENT
            } else {
                // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
                // added only there.
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("NotificationReceiver", "Intent action $action")
        // Any other action, including null, is only logged.
        when (action) {
            ACTION_CLEAR -> MemorySink.clear()
            // Turning the setting off cancels the notification and keeps it off after a restart.
            ACTION_HIDE -> XRayPlugin.instance()?.let { plugin ->
                plugin.saveSettings(plugin.settings.apply { notificationEnabled = false })
            }
        }
    }
}
