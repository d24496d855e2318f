/*
 * Shows one key of a namespace with its value and an actions menu for export, delete, rename and
 * value editing. bind sets the owning NamespaceView and the key name. The namespace, storage,
 * storage name and export bridge are all read through that view, so bind must come first. Edits
 * write straight to storage: a value edit refreshes only this row's label, while a delete or a
 * successful rename makes the NamespaceView rebuild every row. The key .namespace is treated as
 * read-only, and editing, deleting and renaming it are all refused.
 */
package com.calletro.plugin.xray.storages.views

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.storages.helpers.Share
import com.calletro.storage.api.IStorage
import xrayutils.ExportBuilder
import xrayutils.showPopupMenu

class StorageItemView : LinearLayout {
    lateinit var namespaceView: NamespaceView
    lateinit var name: String

    val api: IImportExport
        get() = namespaceView.api

    val namespace: String
        get() = namespaceView.namespace

    val storage: IStorage
        get() = namespaceView.storage

    val storageName: String
        get() = namespaceView.storageName

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    )

    fun bind(namespaceView: NamespaceView, name: String) {
        this.namespaceView = namespaceView
        this.name = name

        findViewById<TextView>(R.id.lbl_title).text = name
        findViewById<TextView>(R.id.lbl_value).apply {
            // A long-press copies the value stored now, and a null value as an empty string.
            val value = storage.get(name, namespace)

            setOnLongClickListener {
                Share.copyToClipboard(context, storage.get(name, namespace) ?: "")
                true
            }

            // The label keeps the value read at bind time until this row is edited or rebuilt.
            text = value
        }

        findViewById<ImageButton>(R.id.btn_actions)?.setOnClickListener {
            it.showPopupMenu(
                    R.menu.xray_menu_item_actions,
                    ::onSelected
            )
        }
    }

    fun editValue() {
        // For .namespace, isReadOnly has already shown its own toast before this one.
        if (isReadOnly()) {
            Toast.makeText(
                    context,
                    "This key can not be changed",
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        val input = EditText(context).apply {
            // The field starts from the stored value; a null value leaves it empty.
            setText(storage.get(name, namespace))
        }

        AlertDialog.Builder(context)
                .setView(input)
                .setTitle(name)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    storage.set(name, input.text.toString(), namespace)

                    // The label is re-read from storage after the write, not copied from the
                    // field.
                    val valueView = findViewById<TextView>(R.id.lbl_value)
                    valueView.text = storage.get(name, namespace)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    fun deleteItem() {
        // Only isReadOnly's toast is shown before returning here.
        if (isReadOnly()) {
            return
        }

        storage.remove(name, namespace)
        // The parent rebuilds all rows, which drops this view along with the removed key.
        namespaceView.refreshItems()
    }

    fun exportItem() {
        // As with namespace export, the item is read only when the bridge invokes the lambda.
        api.askExport {
            ExportBuilder().addItem(name, namespace, storageName).build()
        }
    }

    fun isReadOnly(): Boolean {
        // Only the exact key .namespace is read-only. The check shows a toast as a side effect, so
        // callers that add their own message show two toasts.
        return when (name) {
            ".namespace" -> {
                Toast.makeText(
                        context,
                        "This key can not be changed",
                        Toast.LENGTH_SHORT
                ).show()
                true
            }

            else -> false
        }
    }

    fun onSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_export -> exportItem()
            R.id.action_delete -> deleteItem()
            R.id.action_rename -> rename()
            R.id.action_change -> editValue()
        }
        // Every menu id, including unknown ones, is reported as handled.
        return true
    }

    fun rename() {
        if (isReadOnly()) {
            Toast.makeText(
                    context,
                    "This key can not be renamed",
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        val input = EditText(context).apply {
            setText(name)
            setSingleLine(true)
        }

        // The dialog has no title, and the list is refreshed only when renameTo reports a change.
        AlertDialog.Builder(context)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (renameTo(input.text.toString())) {
                        namespaceView.refreshItems()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    fun renameTo(newName: String): Boolean {
        // An unchanged name returns false without a toast, so the list is not rebuilt.
        if (name == newName) {
            return false
        }

        return when {
            // A blank name is checked before existence, so it never reaches a storage lookup.
            newName.isBlank() -> {
                Toast.makeText(
                        context,
                        "Key name can not be empty",
                        Toast.LENGTH_SHORT
                ).show()
                false
            }

            // Any existing value under newName blocks the rename, so no other key is overwritten.
            storage.get(newName, namespace) != null -> {
                Toast.makeText(
                        context,
                        "Key with this name already exists",
                        Toast.LENGTH_SHORT
                ).show()
                false
            }

            else -> {
                // The value is read before the old key is removed and is then written under
                // newName. For example, renaming a with value 1 to b gives get(a) = 1, remove(a),
                // set(b, 1). name is updated last so later actions on this row target the new key.
                val value = storage.get(name, namespace)
                storage.remove(name, namespace)
                storage.set(newName, value, namespace)
                name = newName
                true
            }
        }
    }
}
