/*
 * Holds a shared Gson that pretty-prints and skips HTML escaping, plus two ways to hand a JSON
 * string to the user: copying it to the clipboard or saving it as a .json file. Each way ends with
 * a toast confirming the result.
 */
package com.calletro.plugin.xray.storages.helpers

import android.content.Context
import android.widget.Toast
import clipboard.ClipboardHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import files.FileSaver
import java.util.Date

object Share {
    val gson: Gson by lazy {
        GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    }

    fun copyToClipboard(context: Context, json: String) {
        ClipboardHelper.copy(context, json, "storages")

        Toast.makeText(
                context,
                "Data was copied to clipboard",
                Toast.LENGTH_SHORT
        ).show()
    }

    fun saveToFile(context: Context, json: String) {
        // Epoch milliseconds in the name give saves made in different milliseconds distinct file
        // names.
        val fileName = "storages_${Date().time}.json"
        val path = FileSaver.save(context, json, fileName, "application/json")

        // The toast shows whatever path FileSaver.save returned.
        Toast.makeText(
                context,
                "File was saved to $path",
                Toast.LENGTH_LONG
        ).show()
    }
}
