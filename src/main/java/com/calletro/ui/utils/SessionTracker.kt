/*
 * Starts a new milestone session and logs "launch_app" when the app resumes at least 30 minutes
 * after its last pause.
 */
package com.calletro.ui.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.util.APLogger
import milestones.MilestoneTracker

class SessionTracker : LifecycleObserver {

    private var pausedAt = 0L

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        pausedAt = System.currentTimeMillis()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        // Zero means no pause has been seen yet, so the first resume never starts a session.
        if (pausedAt == 0L)
            return

        val resumedAt = System.currentTimeMillis()

        // A pause at 0 min and a resume at 29 min return here. A resume at exactly 30 min
        // continues, because the sum is no longer greater.
        if (pausedAt + NEW_SESSION_TIMEOUT > resumedAt)
            return

        // If app was unused for 30 minutes start a new session
        MilestoneTracker.startNewSession()
        APLogger.info(TAG, "New UI session started after returning from background state")

        AnalyticsAgentUtil.logEvent("launch_app")
    }

    companion object {
        private const val NEW_SESSION_TIMEOUT =  30 * 60 * 1000L // 30 minutes in millis
        private const val TAG = "SessionTracker"
    }
}
