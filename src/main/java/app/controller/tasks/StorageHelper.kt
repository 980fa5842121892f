package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the core script on disk: the one in use, written after an update succeeded.
 */
interface StorageHelper {
    fun prepare()

    /** The stored core script, or the server's when none is stored; throws FileNotFoundException when neither can be had. */
    suspend fun loadCoreJS(): String

    fun writeCoreJS(js: String): Boolean

    fun clearJSFiles()
}

/**
 * [StorageHelper] in the app's files folder; the server's core script is `<baseUrl>/core.js`.
 */
class FileStorageHelper(private val context: Context) : StorageHelper {
    private val folder: File
        get() = File(context.filesDir, "hyprmx_js")
    private val coreFile: File
        get() = File(folder, CORE_FILE)

    override fun prepare() {
        folder.mkdirs()
    }

    override suspend fun loadCoreJS(): String = withContext(Dispatchers.IO) {
        // A stored file is always preferred over the server's copy. Only clearJSFiles, by removing
        // it, sends the next load back to the download.
        if (coreFile.exists()) {
            coreFile.readText()
        } else {
            downloadCoreJS()
        }
    }

    override fun writeCoreJS(js: String): Boolean = try {
        // The folder may have been removed by clearJSFiles, so it is made again before every
        // write. mkdirs does nothing when the folder exists.
        prepare()
        coreFile.writeText(js)
        true
    } catch (e: java.io.IOException) {
        HyprMXLog.e("Could not write the core script: ${e.localizedMessage}")
        false
    }

    override fun clearJSFiles() {
        folder.deleteRecursively()
    }

    companion object {
        const val CORE_FILE = "core.js"

        /** The server's core script; FileNotFoundException when it cannot be fetched. */
        fun downloadCoreJS(): String = download("${HyprMXProperties.baseUrl}/$CORE_FILE")

        /** The text at [url]; FileNotFoundException when it cannot be fetched. */
        fun download(url: String): String {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Any status but 200 fails, with the status in the message.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw FileNotFoundException("$url: ${connection.responseCode}")
                    // The body is decoded as UTF-8, whatever charset the server names.
                    return connection.inputStream.use { it.readBytes().decodeToString() }
                } finally {
                    // Runs whether the read succeeds or throws, so the connection is always
                    // released.
                    connection.disconnect()
                }
            } catch (e: java.io.IOException) {
                // Every IO failure leaves as FileNotFoundException, the one type callers are told
                // to expect. One already of that type passes through unchanged.
                throw e as? FileNotFoundException ?: FileNotFoundException("$url: ${e.localizedMessage}")
            }
        }
    }
}
