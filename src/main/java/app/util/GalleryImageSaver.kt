package app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.FileOutputStream

/**
 * Class responsible for saving an image to user's gallery.
 */

class GalleryImageSaver(private val filePath: String, private val context: Context) {
    /**
     * Saves a JPEG copy of the image to the external Pictures directory
     * and asks the media scanner to scan the copy.
     *
     * @return the original file path if the image was stored, otherwise null
     */
    fun save(): String? {
        val directory = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)

        // Make sure the Pictures directory exists.
        if (!directory.exists()) {
            // The result of mkdirs is ignored; if it fails, the stream below throws instead.
            directory.mkdirs()
        }

        val imageName = File(filePath).name
        val image = try {
            File(directory, imageName).run {
                FileOutputStream(this).use {
                    // decodeFile returns null for an undecodable file, so the call fails here and
                    // save returns null. A quality of 100 is the JPEG maximum.
                    BitmapFactory.decodeFile(filePath).compress(Bitmap.CompressFormat.JPEG, 100, it)
                    it.flush()
                }
                this
            }
        } catch (e: Exception) {
            HyprMXLog.e("Exception when trying to store a picture", e)
            null
        }

        return image?.let {
            // The original path is returned; the copy in Pictures is scanned.
            filePath.also {
                val path = Uri.fromFile(image)
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = path
                context.sendBroadcast(intent)
            }
        }
    }

}
