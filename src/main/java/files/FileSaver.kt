/*
 * Writes a string to a named file and hands back where it landed, so the caller can show or share
 * that path.
 */
package files

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Saves exported text as a file in the app's external Download folder, which the user can reach
 * over USB or with a file manager, without any storage permission.
 */
object FileSaver {
    /** Returns the path of the written file. [mimeType] names the content; the name's extension tells it on disk. */
    @JvmStatic
    fun save(context: Context, content: String, fileName: String, @Suppress("UNUSED_PARAMETER") mimeType: String): String {
        // A file with the same name is overwritten, and Kotlin's writeText encodes the content as
        // UTF-8.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        file.writeText(content)
        return file.absolutePath
    }
}
