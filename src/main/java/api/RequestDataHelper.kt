package api

import android.content.Context
import android.os.Bundle
import app.api.toJsonObject
import com.welsavel.ignite.cl.aidl.client.models.Application
import org.json.JSONObject

/**
 * Turns the caller's install entries into the applications the service receives. An entry is a
 * package name, a content/file URI, or a JSON object with applicationId, uri and packageName.
 */
class RequestDataHelper {

    /**
     * The application [item] names, or null when it names none. A URI entry is remembered in the
     * metadata as the initial file URI.
     */
    fun createApplication(item: String?, metadata: Bundle, context: Context?): Application? {
        // Null or blank input becomes empty text and matches no branch. The result is null and the
        // metadata is left unchanged.
        val text = item?.trim().orEmpty()
        val application = when {
            // Malformed JSON gives null instead of throwing. Empty fields become null, and an
            // object with all three fields empty is rejected.
            text.startsWith("{") -> runCatching { JSONObject(text) }.getOrNull()?.let {
                Application(
                    it.optString("applicationId").ifEmpty { null },
                    it.optString("uri").ifEmpty { null },
                    it.optString("packageName").ifEmpty { null },
                )
            }?.takeIf { it.applicationId != null || it.uri != null || it.packageName != null }

            // The prefix match is case-sensitive, and such an entry carries only the URI.
            text.startsWith("content://") || text.startsWith("file://") -> Application(uri = text)
            PACKAGE_NAME.matches(text) -> Application(packageName = text)
            else -> null
        }
        // Keys are written only when present. Values already in the metadata under these keys are
        // overwritten but never removed.
        application?.uri?.let { metadata.putString("initialFileUri", it) }
        application?.packageName?.let { metadata.putString("application_to_install_package_name", it) }
        return application
    }

    /**
     * The request the service receives: the application under "data".
     */
    fun toRequestData(application: Application): String =
        JSONObject().put("data", toJsonObject(application, Application::class)).toString()

    private companion object {
        // Needs at least two dot-separated parts, each starting with a letter. For example,
        // com.example.app matches, but example and com.1app do not.
        val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    }
}
