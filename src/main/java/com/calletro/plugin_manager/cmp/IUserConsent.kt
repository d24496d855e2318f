/*
 * Shows a consent notice on an activity; the listener's onComplete or onError reports how it
 * ended.
 */
package com.calletro.plugin_manager.cmp

import android.app.Activity

/**
 * A consent (CMP) plug-in: shows its notice at startup and reports when the user has answered.
 */
interface IUserConsent {
    fun presentStartupNotice(activity: Activity, listener: IListener)

    interface IListener {
        fun onComplete()

        fun onError(error: String, e: Throwable?)
    }
}
