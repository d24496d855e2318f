/*
 * The import first summarises a JSON export for the user and then, after confirmation, writes
 * every key back through each storage's set. Keys in the storages that are not in the export stay
 * untouched.
 */
package xrayutils

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import org.json.JSONObject

/**
 * Writes an export (storage name → namespace → key → value, as [ExportBuilder] makes it) back
 * into the registered storages, merging it with what they hold.
 */
object StorageImporter {
    private const val TAG = "StorageImporter"

    /**
     * Shows what the export holds; [onConfirm] runs only when the user accepts.
     */
    @JvmStatic
    fun confirmImport(activity: FragmentActivity, json: JSONObject, onConfirm: () -> Unit) {
        // One line per storage, with each namespace followed by its item count, for example
        // "local: ns1 (2), ns2 (1)". A value that is not a JSON object throws JSONException.
        val summary = json.keys().asSequence().joinToString("\n") { storageName ->
            val namespaces = json.getJSONObject(storageName)
            "$storageName: " + namespaces.keys().asSequence().joinToString(", ") { namespace ->
                "$namespace (${namespaces.getJSONObject(namespace).length()})"
            }
        }
        // Cancel simply closes the dialog, so nothing is imported.
        AlertDialog.Builder(activity)
            .setTitle("Import these storage items?")
            .setMessage(summary)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @JvmStatic
    fun `import`(json: JSONObject) {
        val storages = Storages.getStorages()
        for (storageName in json.keys()) {
            val storage = storages[storageName]
            // A storage that is not registered is skipped, and the others are still imported.
            if (storage == null) {
                APLogger.warn(TAG, "Storage '$storageName' is not registered, its items were not imported")
                continue
            }
            val namespaces = json.getJSONObject(storageName)
            for (namespace in namespaces.keys()) {
                val items = namespaces.getJSONObject(namespace)
                for (key in items.keys()) {
                    // Each item is written one at a time; an exception partway leaves the earlier
                    // writes in place.
                    storage.set(key, items.getString(key), namespace)
                }
            }
        }
    }
}
