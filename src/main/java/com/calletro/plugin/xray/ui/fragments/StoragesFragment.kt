/*
 * Lists every storage returned by Storages as an inflated StorageView inside the cnt_storages
 * container, and offers an actions popup to export or import storage data. Export builds a map
 * with StorageExporter, asks in a dialog for a share type and a target, then serializes the map
 * with Share.gson to a file or the clipboard. Import starts FilePicker with this fragment as the
 * result receiver. onActivityResult parses the returned text as a JSON object and passes it to
 * StorageImporter once the user confirms. The share type lives in an AtomicInteger that the
 * dialog's single-choice list writes and its target buttons later read.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.storages.helpers.Share
import com.calletro.plugin.xray.storages.views.IImportExport
import com.calletro.plugin.xray.storages.views.StorageView
import com.calletro.storage.api.Storages
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import xrayutils.FilePicker
import xrayutils.StorageExporter
import xrayutils.StorageImporter
import xrayutils.inflate
import xrayutils.showPopupMenu

/**
 * Shows registered storages.
 *
 * Consists of:
 * - [R.id.cnt_storages]: container for the storage views [StorageView],
 */
class StoragesFragment : Fragment(), IImportExport {

    companion object {
        /**
         * Create [StoragesFragment].
         */
        @JvmStatic
        fun newInstance() = StoragesFragment()

        /**
         * Both target buttons of the export dialog call this, so the exporter builds its data only
         * after the user has picked a target.
         */
        private fun shareExportedData(
            shareType: AtomicInteger,
            exporter: () -> Map<String, Any?>,
            activity: FragmentActivity,
            di: DialogInterface,
            which: Int
        ) {
            val sharedData = when (shareType.get()) {
                0 -> exporter()
                else -> exporter()
            }

            val json = Share.gson.toJson(sharedData)
            // BUTTON_POSITIVE saves to a file and any other value copies to the clipboard; only
            // the negative button can reach that branch, because the neutral button has no
            // listener.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> Share.saveToFile(activity, json)
                else -> Share.copyToClipboard(activity, json)
            }
        }

        /**
         * Records the index of the tapped share-type item while the dialog stays open, and
         * shareExportedData reads it later.
         */
        private fun selectShareType(
            shareType: AtomicInteger,
            di: DialogInterface,
            i: Int
        ) {
            shareType.set(i)
        }

        // Listener: click.
        @JvmStatic
        private fun showActionsMenu(fragment: StoragesFragment, view: View) {
            // Popup selections are delivered to onSelected on this fragment instance.
            view.showPopupMenu(R.menu.xray_menu_storages_actions, fragment::onSelected)
        }
    }

    override fun askExport(exporter: () -> Map<String, Any?>) {
        val activity = requireActivity()

        // Starts at 0 to match the item preselected in setSingleChoiceItems, so clicking a target
        // without touching the list still has a defined type.
        val shareType = AtomicInteger(0)

        val button: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dlg, i ->
                shareExportedData(shareType, exporter, activity, dlg, i)
            }

        AlertDialog.Builder(activity)
            .setTitle(getString(R.string.xray_dlg_title_share))
            .setPositiveButton(R.string.xray_btn_share_target_file, button)
            .setNegativeButton(R.string.xray_btn_share_target_clipboard, button)
            .setNeutralButton(android.R.string.cancel, null)
            .setSingleChoiceItems(R.array.xray_share_events_type, 0) { dlg, i ->
                selectShareType(shareType, dlg, i)
            }
            .show()
    }

    fun export() {
        askExport {
            StorageExporter()
                .collect()
                .toMap()
        }
    }

    /**
     * Passing this fragment means the picked file comes back through this fragment's
     * onActivityResult.
     */
    fun pickImportFile() {
        FilePicker.pickFile(requireActivity(), this)
    }

    // Listener: on selected item from the ActionMenu.
    // args: item <- on ActionMenu item selected.
    fun onSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_export -> export()
            R.id.action_import -> pickImportFile()
        }
        // Returns true for every item, including a null item or an unknown id, so every click
        // counts as handled.
        return true
    }

    /**
     * Imports storages data from the picked file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (FilePicker.isResultOk(requestCode, resultCode)) {
            // The non-null assertion throws NullPointerException if an OK result arrives with no
            // Intent.
            val clipText = FilePicker.getClipText(requireContext(), data!!)
            val activity = requireActivity()
            try {
                val json = JSONObject(clipText)
                // The import runs only inside the confirmation callback, so nothing is imported
                // unless the user agrees, and it reuses the same parsed json.
                StorageImporter.confirmImport(activity, json) {
                    StorageImporter.`import`(json)
                }
            } catch (e: JSONException) {
                // Reached when the text is not a JSON object, for example empty text or a JSON
                // array; the user sees a toast and nothing is imported.
                Toast.makeText(activity, "The file is not a storages export", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.xray_fragment_storages, container, false)
        // Stores a display title on the root view under R.id.fragment_title_tag.
        rootView.setTag(R.id.fragment_title_tag, "Storages")

        // Configuring storage container.
        val container = rootView.findViewById<LinearLayout>(R.id.cnt_storages)
        // If the layout has no cnt_storages view, no storage views are added; otherwise one
        // container layout is inflated per storage entry and attached with its name, its storage
        // and this fragment as the IImportExport handler.
        container?.let { c ->
            Storages.getStorages().forEach { (name, storage) ->
                inflater.inflate(R.layout.xray_view_storage_container, c) { view: StorageView ->
                    view.attach(name, storage, this)
                }
            }
        }

        // Configuring actions button.
        rootView.findViewById<ImageButton>(R.id.btn_actions)?.apply {
            setOnClickListener {
                showActionsMenu(
                    this@StoragesFragment,
                    it
                )
            }
        }

        return rootView
    }
}
