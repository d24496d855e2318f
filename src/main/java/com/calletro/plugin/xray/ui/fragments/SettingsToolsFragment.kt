/*
 * Builds the debug tools screen. It holds a timing-logging switch backed by XRayPlugin settings, a
 * share button for the timing file, an analytics toast-level spinner, an optional Storefront debug
 * link, one switch per debug feature flag, and a button that opens the HTTP tools activity. The
 * view listeners forward to static companion handlers and pass the fragment in explicitly. The
 * share button's visibility is recomputed from whether the timing file exists, on every resume and
 * after every timing toggle.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import extensions.onItemSelected
import reporting.LogReportUtil

class SettingsToolsFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): SettingsToolsFragment {
            return SettingsToolsFragment()
        }

        /**
         * Reads the current settings, changes only timingLogging, applies them back, then rechecks
         * the timing file so the share button matches what is on disk.
         */
        private fun onTimingLoggingToggled(xrayPlugin: XRayPlugin, fragment: SettingsToolsFragment, buttonView: CompoundButton, isChecked: Boolean) {
            val settings = xrayPlugin.getSettings()
            settings.timingLogging = isChecked
            xrayPlugin.applySettings(settings)
            fragment.updateShareTimingsVisibility()
        }

        private fun onFeatureFlagToggled(flag: DebugFeatures.FeatureFlag, buttonView: CompoundButton, isChecked: Boolean) {
            DebugFeatures.toggleFeatureFlag(flag.id, isChecked)
        }

        private fun onHttpToolsClick(fragment: SettingsToolsFragment, v: View) {
            fragment.startActivity(Intent(fragment.context, HttpToolsActivity::class.java))
        }

        private fun onShareTimingsClick(fragment: SettingsToolsFragment, v: View) {
            // Sends the timing file through LogReportUtil from the host activity, so the fragment
            // must be attached.
            LogReportUtil.sendLogReport(fragment.requireActivity(), TimingSink.getTimingsFile())
        }

        //region open Storefront debug screen
        const val StorefrontPluginId : String = "quick-brick-storefront"

        /**
         * Fires an ACTION_VIEW intent on the deep link, leaving it to whichever activity handles
         * the app's URL scheme.
         */
        private fun onOpenStorefrontDebug(fragment: SettingsToolsFragment, uri: Uri, v: View) {
            fragment.requireActivity().startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        //endregion
    }

    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume, so
     * updateShareTimingsVisibility can rely on it being set there.
     */
    lateinit var btnShareTimings: View

    fun updateShareTimingsVisibility() {
        btnShareTimings.visibility = if (TimingSink.getTimingsFile().exists()) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        updateShareTimingsVisibility()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootLayout = inflater.inflate(R.layout.xray_fragment_settings_tools, container, false)
        rootLayout.setTag(R.id.fragment_title_tag, "Tools")

        // With no XRayPlugin instance the switch keeps its layout default and gets no listener.
        XRayPlugin.getInstance()?.let {xrayPlugin ->
            val settings = xrayPlugin.getSettings()
            val switchTimingLogging = rootLayout.findViewById<SwitchCompat>(R.id.switchTimingLogging)
            // A null timingLogging setting is shown as off.
            switchTimingLogging.isChecked = settings.timingLogging ?: false
            switchTimingLogging.setOnCheckedChangeListener { buttonView, isChecked ->
                onTimingLoggingToggled(xrayPlugin, this, buttonView, isChecked)
            }
        }

        btnShareTimings = rootLayout.findViewById(R.id.btn_share_timings)
        btnShareTimings.setOnClickListener { x -> onShareTimingsClick(this, x) }

        //  Analytics toasts level
        val cbToasts = rootLayout.findViewById<Spinner>(R.id.cb_analytics_toasts)
        val instance = AnalyticsAgentUtil.getInstance()
        cbToasts.adapter = ArrayAdapter.createFromResource(cbToasts.context, R.array.xray_analytics_toasts_levels, android.R.layout.simple_spinner_dropdown_item)
        // Spinner positions map to ToastLevel ordinals, so the resource array must list the levels
        // in enum order.
        cbToasts.setSelection(instance.toastLevel.ordinal)
        cbToasts.onItemSelected {
            // A position outside the enum range falls back to none; for example, -1 gives none.
            instance.toastLevel = AnalyticsAgentUtil.ToastLevel.values().let { v ->
                if (it < 0 || it > v.lastIndex) AnalyticsAgentUtil.ToastLevel.none
                else v[it]
            }
        }

        val dbgStorefront = rootLayout.findViewById<ViewGroup>(R.id.cnt_dbg_storefront);
        // The Storefront section appears only if some plugin, across all non-null lists in the
        // plugin map, has the Storefront identifier.
        if (PluginManager.getInstance().pluginsMap.values.filterNotNull().flatten().any { p -> p.identifier == StorefrontPluginId }) {
            dbgStorefront.visibility = View.VISIBLE
            val btnDbgStorefront = dbgStorefront.findViewById<View>(R.id.btn_dbg_storefront)
            val uri = Uri.parse(AppData.getProperty("url_scheme_prefix") +
                    "://$StorefrontPluginId?debug=true")
            btnDbgStorefront.setOnClickListener { v -> onOpenStorefrontDebug(this, uri, v) }
        } else dbgStorefront.visibility = View.GONE

        val cntFeatureFlags = rootLayout.findViewById<LinearLayout>(R.id.cnt_feature_flags)
        // Removes any children the layout declares, so the container holds only the generated flag
        // rows.
        cntFeatureFlags.removeAllViews()

        val features = DebugFeatures.features
        // Each flag gets a bold switch labelled with its id and showing its current state,
        // followed by its description padded 10dp below to separate the rows.
        for (feature in features) {
            val switch = SwitchCompat(cntFeatureFlags.context)
            switch.text = feature.id
            switch.isChecked = DebugFeatures.isFeatureFlagEnabled(feature.id)
            switch.setTypeface(null, Typeface.BOLD)
            switch.setOnCheckedChangeListener { v, chk -> onFeatureFlagToggled(feature, v, chk) }
            cntFeatureFlags.addView(switch)
            val tv = TextView(context)
            tv.text = feature.description
            tv.setPadding(
                tv.paddingLeft, tv.paddingTop, tv.paddingRight,
                tv.paddingBottom + OSUtil.convertDPToPixels(10)
            )
            cntFeatureFlags.addView(tv)
        }

        rootLayout.findViewById<View>(R.id.btn_dbg_http_tools).setOnClickListener { onHttpToolsClick(this, it) }

        return rootLayout
    }
}
