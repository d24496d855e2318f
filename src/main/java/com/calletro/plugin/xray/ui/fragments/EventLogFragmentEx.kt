/*
 * Extends the event log screen with two event actions, curl and add-domain-rule, each holding the
 * host activity only through a weak reference.
 */
package com.calletro.plugin.xray.ui.fragments

import com.calletro.plugin.xray.network.EventActionAddDomainRule
import com.calletro.plugin.xray.network.EventActionCurl
import com.calletro.xray.ui.fragments.EventLogFragment
import java.lang.ref.WeakReference

class EventLogFragmentEx : EventLogFragment() {
    override fun getEventActions(): List<EventAction> {
        return listOf(
            EventActionCurl(WeakReference(requireActivity())),
            EventActionAddDomainRule(WeakReference(requireActivity())),
        )
    }
}
