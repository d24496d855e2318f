/*
 * Debug event action for logged network requests. It opens a redirect-rule dialog prefilled with
 * the request's host and appends the confirmed rule as a new line to the stored redirect rules
 * that RequestManipulator reads.
 */
package com.calletro.plugin.xray.network

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.xray.core.Event
import com.calletro.xray.ui.fragments.EventLogFragment
import dialogs.RedirectRuleDialog
import java.lang.ref.WeakReference

class EventActionAddDomainRule(val activityRef : WeakReference<FragmentActivity>) : EventLogFragment.EventAction {
    override fun apply(event: Event) {
        val urlString = event.data?.get("url") as? String
        // Does nothing when the event has no non-empty url or the activity has been released.
        if (! urlString.isNullOrEmpty()) {
            val url = Uri.parse(urlString)
            activityRef.get()?.apply {
                RedirectRuleDialog.show(this, { rule ->
                    DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey).orEmpty().run {
                        if (isNotEmpty() && ! endsWith("\n")) {
                            "$this\n"
                        } else {
                            this
                        }
                    }.let {
                        "${it}${rule}"
                    }.also {
                        DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, it)
                    }
                }, url.host)
            }
        }
    }

    /**
     * Offered only while dynamic interceptors are enabled and the event category mentions
     * NetworkRequestLogger.
     */
    override fun isApplicable(event: Event): Boolean =
        DynamicInterceptors.isEnabled() && event.category.contains("NetworkRequestLogger")

    override fun name(): String = "Change domain"
}
