package app.util

import analytics.ClientErrorController
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.ClientErrorType
import android.media.MediaPlayer
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URISyntaxException
import java.net.URL

/**
 * Utility methods for working with and validating media URLs
 */
object MediaUrlValidator {
    /**
     * Validates a media url from the json object and returns a valid url.
     * If the url is valid the provided url is returned. If provided url is not valid
     * the offline url is returned.
     *
     * @param parentJson the json object holding the url
     * @param onlineUrlArgument the key of the url to validate
     * @param offlineUrl the url to use if the online url is missing or not valid
     * @param reportErrors whether or not to log url errors and report them to the ClientErrorController
     * @param clientErrorController the controller that receives reported errors
     *
     * @return the valid media url.
     */
    fun getValidUrl(
        parentJson: JSONObject,
        onlineUrlArgument: String,
        offlineUrl: String,
        reportErrors: Boolean,
        clientErrorController: ClientErrorController
    ): String {
        try {
            // Indexing throws JSONException when the key is absent, so a missing key falls back to
            // the offline url without logging or reporting.
            parentJson[onlineUrlArgument]
        } catch (exception: JSONException) {
            return offlineUrl
        }
        val onlineUrl = JsonStrings.getString(parentJson, onlineUrlArgument)
        // A present key whose value is null or empty is only logged at debug level and is never
        // reported, whatever reportErrors says.
        if (onlineUrl.isNullOrEmpty()) {
            HyprMXLog.d("URL for $onlineUrlArgument is null or empty")
            return offlineUrl
        }

        try {
            // MalformedURLException, an IOException, is thrown here for a missing or unknown
            // protocol, such as a bare host name.
            val url = URL(onlineUrl)
            // toURI() throws URISyntaxException for characters that URL accepts
            url.toURI()
        } catch (e: IOException) {
            if (reportErrors) {
                val message = "URL for $onlineUrlArgument is invalid"
                HyprMXLog.e(message)
                clientErrorController.reportError(ClientErrorType.h, message, 3)
            }
            return offlineUrl
        } catch (e: URISyntaxException) {
            if (reportErrors) {
                val message = "URL for $onlineUrlArgument contains invalid characters"
                HyprMXLog.e(message)
                clientErrorController.reportError(ClientErrorType.h, message, 3)
            }
            return offlineUrl
        }

        return onlineUrl
    }

    /**
     * Used to check if file can be played as media
     *
     * @param mediaFilePath A String representation of the path to the file
     *
     * @return true if the file can be played as a media file, otherwise false.
     */
    fun isPlayableMedia(mediaFilePath: String): Boolean {
        // Any failure while setting the source or preparing, including an unsupported format,
        // counts as not playable. The player is released on every path.
        var mediaPlayer: MediaPlayer? = null
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mediaFilePath)
            mediaPlayer.prepare()
        } catch (exception: Exception) {
            return false
        } finally {
            mediaPlayer?.release()
        }
        return true
    }
}
