package network

import app.util.Result
import java.io.InputStream

/**
 * HTTP calls made by the SDK.
 */
interface NetworkController {
    /** Posts [body] as JSON to [url]. */
    suspend fun post(url: String, body: String): NetworkResponse

    /** Opens [url] for reading; the stream holds the whole response body. */
    suspend fun openStream(url: String): Result<InputStream>
}

class NetworkResponse(val code: Int, val body: String) {
    /**
     * Any 2xx code counts as success. Code 0, which NetworkControllerImpl uses for I/O failures,
     * does not.
     */
    val isSuccessful: Boolean
        get() = code in 200..299
}
