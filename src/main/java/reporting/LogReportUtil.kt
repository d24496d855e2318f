/*
 * Wraps a file in a FileProvider content URI and offers it to other apps through a chooser.
 */
package reporting

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares an X-Ray log file (such as the timings CSV) through the system share sheet.
 */
object LogReportUtil {
    /** Authority suffix of the FileProvider declared in the manifest for X-Ray files. */
    private const val AUTHORITY_SUFFIX = ".xray.files"

    @JvmStatic
    fun sendLogReport(activity: Activity, file: File) {
        // Other apps can only read the file through a content URI with a read grant.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + AUTHORITY_SUFFIX, file)
        // The content URI goes in EXTRA_STREAM with plain-text type, and the read grant lets the
        // receiving app open it. FileProvider rejects a file that lies outside the paths
        // configured for that authority.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is titled with the file name.
        activity.startActivity(Intent.createChooser(intent, file.name))
    }
}
