package app.om

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File

/**
 * Custom Coroutine to put file to disk
 */
internal class PutFileToDiskCoroutine(
    private val context: Context,
    private val fileName: String,
    private val content: String
) {
    suspend operator fun invoke() {
            val file = File(context.cacheDir.absolutePath + "/hyprmx_omsdk/")
            // Deleting the whole directory first means only the file written below remains
            // afterwards.
            if (file.exists()) {
                // remove any previous files and start fresh
                HyprMXLog.d("Cleaning cache directory successful = ${file.deleteRecursively()}")
            }
            // mkdir creates just the last level, so the cache directory itself must already exist;
            // its result is ignored.
            file.mkdir()

            val omidJsFile = File(file, fileName)
            // Overwrites any existing file, using writeText's default UTF-8 charset.
            omidJsFile.writeText(content)
    }
}
