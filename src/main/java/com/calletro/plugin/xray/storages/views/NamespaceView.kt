/*
 * Shows one namespace of a storage as a collapsible section. attach ties the view to its owning
 * StorageView and namespace, and wires the toggle switch and the actions menu. The storage, its
 * name and the import/export bridge are all read through that StorageView, so attach must run
 * before anything else touches the lateinit fields. Turning the switch on fills the container
 * through refreshItems with one StorageItemView per key plus an add button, and turning it off
 * empties it. Item views call back into refreshItems after deletes and renames.
 */
package com.calletro.plugin.xray.storages.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.calletro.plugin.xray.R
import com.calletro.storage.api.IStorage
import xrayutils.ExportBuilder
import xrayutils.inflate
import xrayutils.showPopupMenu

class NamespaceView : LinearLayout {
    lateinit var container: LinearLayout
    lateinit var namespace: String
    lateinit var storageView: StorageView

    /**
     * These getters delegate to storageView, so reading them before attach throws because
     * storageView is still unset.
     */
    val api: IImportExport
        get() = storageView.api

    val storage: IStorage
        get() = storageView.storage

    val storageName: String
        get() = storageView.storageName

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    )

    fun showNewItemDialog() {
        val input = EditText(context).apply {
            setSingleLine(true)
        }

        AlertDialog.Builder(context)
                .setView(input)
                .setTitle("New item title")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    when {
                        // Checks run in order: blank names are refused first, then names already
                        // in this namespace, so this dialog never overwrites an existing key's
                        // value.
                        input.text.toString().isBlank() -> {
                            Toast.makeText(
                                    context,
                                    "Key name can not be empty",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }

                        storage.get(
                                input.text.toString(),
                                namespace
                        ) != null -> {
                            Toast.makeText(
                                    context,
                                    "Key with this name already exists",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {
                            // A new key starts with an empty string value, and refreshItems
                            // rebuilds the list so the new row and the add button both appear.
                            storage.set(input.text.toString(), "", namespace)
                            refreshItems()
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    fun attach(storageView: StorageView, namespace: String) {
        this.storageView = storageView
        this.namespace = namespace

        // container must be set here, because the switch listener and refreshItems both use it.
        container = findViewById(R.id.cnt_entries)
        findViewById<TextView>(R.id.lbl_title).text = namespace

        // The ?. calls let a layout without the switch or the actions button skip that wiring.
        findViewById<Switch>(R.id.cb_toggle)?.setOnCheckedChangeListener { _, isChecked ->
            container.visibility = when (isChecked) {
                true -> VISIBLE
                false -> GONE
            }

            // Rows exist only while the section is expanded, so reopening it reads the storage's
            // current keys again.
            when (isChecked) {
                true -> refreshItems()
                false -> container.removeAllViews()
            }
        }

        findViewById<ImageButton>(R.id.btn_actions)?.setOnClickListener {
            it.showPopupMenu(
                    R.menu.xray_menu_namespace_actions,
                    ::onSelected
            )
        }
    }

    fun deleteNamespace() {
        // updateContent on the parent runs after removal so its namespace list reflects the
        // change.
        storage.removeNamespace(namespace)
        storageView.updateContent()
    }

    fun exportNamespace() {
        // The lambda is passed unevaluated, so the namespace is read into the export only when the
        // bridge invokes it.
        api.askExport {
            ExportBuilder().addNamespace(namespace, storageName).build()
        }
    }

    fun onSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_export -> exportNamespace()
            R.id.action_delete -> deleteNamespace()
        }
        // Every menu id, including unknown ones, is reported as handled.
        return true
    }

    fun refreshItems() {
        val layoutInflater = LayoutInflater.from(context)

        container.removeAllViews()

        // Keys are copied to a list before iterating, and a missing namespace yields no rows,
        // leaving only the add button. Each key is inflated with the item layout into container
        // and bound to this view and its name.
        storage.getNamespace(namespace)?.keys?.toList()
                ?.forEach { name ->
                    layoutInflater.inflate<StorageItemView>(
                            R.layout.xray_view_storage_item,
                            container
                    ) {
                        it.bind(this, name)
                    }
                }

        // The add button is appended after all item rows, so it stays last.
        container.addView(Button(context).apply {
            text = "Add new item"
            setOnClickListener { showNewItemDialog() }
        })
    }
}
