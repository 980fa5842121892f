/*
 * Builds a File for fileName in a fixed cache subdirectory; nothing is read or written on disk.
 */
package app.om

import android.content.Context
import java.io.File

/**
 * Custom coroutine to open file
 */
internal class OpenFileCoroutine(
    private val context: Context,
    private val fileName: String
) {
    operator fun invoke(): File = File(
        context.cacheDir.absolutePath +
            "/hyprmx_omsdk/" +
            fileName
    )
}
