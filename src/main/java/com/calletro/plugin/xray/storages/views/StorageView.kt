/*
 * Shows one storage as a titled row with an actions menu and a toggle that fills a container with
 * one NamespaceView per namespace, rebuilding it when switched on. attach must run after the
 * layout is inflated, because it looks up child views, and before the menu or toggle is used,
 * since the lateinit fields are set only there. Exporting hands a builder lambda to api.askExport.
 */
package com.calletro.plugin.xray.storages.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.calletro.plugin.xray.R
import com.calletro.storage.api.IStorage
import xrayutils.ExportBuilder
import xrayutils.inflate
import xrayutils.showPopupMenu

public class StorageView : LinearLayout {

    public constructor(context : Context) : super(context) {}

    public constructor(context : Context, attrs : AttributeSet?) : super(context, attrs) {}

    public constructor(context : Context, attrs : AttributeSet?, defStyle : Int) : super(context, attrs, defStyle) {}

    lateinit var container: LinearLayout
    lateinit var api: IImportExport
    lateinit var storageName : String
    lateinit var storage : IStorage

    public fun attach(name : String, storage : IStorage, api : IImportExport) {
        this.storageName = name
        this.storage = storage
        this.api = api

        findViewById<TextView>(R.id.lbl_title).text = name
        container = findViewById(R.id.cnt_namespaces)
        // The button is looked up with a safe call, so a layout without it simply gets no menu;
        // picks go to onSelected.
        findViewById<ImageButton>(R.id.btn_actions)?.setOnClickListener {
            it.showPopupMenu(R.menu.xray_menu_storage_actions, ::onSelected)
        }
        // namespaces are only shown while the toggle is on
        findViewById<Switch>(R.id.cb_toggle)?.setOnCheckedChangeListener { _, isChecked ->
            container.visibility = if (isChecked) View.VISIBLE else View.GONE;
            // Switching on reloads from the current storage each time, and switching off drops the
            // rows instead of keeping them hidden.
            if (isChecked) {
                updateContent()
            } else {
                container.removeAllViews()
            }
        }
    }

    // export this storage
    fun export() {
        // askExport gets a lambda, so the export for this storage name is built only when api
        // calls it.
        api.askExport {
            ExportBuilder().forStorage(storageName).build()
        }
    }

    fun onSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_export -> { export() }
        }

        // Returns true for every item, handled or not, so the click always counts as consumed.
        return true;
    }

    fun updateContent() {
        // Clearing first keeps repeated refreshes from stacking duplicate namespace rows.
        container.removeAllViews()
        val inflater = LayoutInflater.from(context)

        // An empty namespace set leaves the container empty.
        for (ns in storage.namespaces.sorted()) {
            inflater.inflate<NamespaceView>(R.layout.xray_view_namespace_container, container) {
                it.attach(this, ns)
            }
        }
    }
}
