/*
 * Calls AnalyticsAgentUtil.getInstance() when the process starts, before any opened notification
 * is reported; the context argument is not read.
 */
package com.calletro.plugin_manager.push_plugin

import android.content.Context
import com.calletro.analytics.AnalyticsAgentUtil

/**
 * Push at process start. The push providers are plug-ins, started by PluginManager once declared;
 * what is readied here is push analytics: opened notifications (PushAnalyticsEvent) reach the
 * analytics agents from the start on.
 */
object PushManager {
    @JvmStatic
    fun initPushProviders(@Suppress("UNUSED_PARAMETER") context: Context) {
        AnalyticsAgentUtil.getInstance()
    }
}
