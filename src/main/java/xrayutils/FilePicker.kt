/*
 * Launches a content picker for any openable file, recognises its result by request code and reads
 * the chosen file as text.
 */
package xrayutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Lets the user pick a file through the system picker and reads the picked file's text.
 */
object FilePicker {
    /**
     * Used to recognise this picker's result among the others a fragment receives.
     */
    private const val REQUEST_CODE = 4201

    /**
     * Started from [fragment], so the result comes back to its onActivityResult.
     */
    @JvmStatic
    fun pickFile(activity: FragmentActivity, fragment: Fragment) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        try {
            // Started through the fragment rather than the activity, so the request code is not
            // altered by the activity on the way back. When no app can handle the intent, a toast
            // is shown instead.
            fragment.startActivityForResult(intent, REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No app to pick a file with", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both the request code and RESULT_OK must match; a cancelled pick returns false.
     */
    @JvmStatic
    fun isResultOk(requestCode: Int, resultCode: Int): Boolean =
        requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK

    /**
     * Call only when isResultOk is true: the result URI and its stream are asserted non-null. The
     * whole file is read into memory as UTF-8, and use closes the stream.
     */
    @JvmStatic
    fun getClipText(context: Context, data: Intent): String =
        context.contentResolver.openInputStream(data.data!!)!!.bufferedReader().use { it.readText() }
}
