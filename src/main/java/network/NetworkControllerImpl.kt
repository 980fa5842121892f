/*
 * Performs the SDK's HTTP requests on the IO dispatcher with HttpURLConnection, using a ten-second
 * connect and read timeout. post always yields a NetworkResponse: an I/O failure becomes code 0
 * with the exception text as the body. openStream reads the whole body into memory and returns it
 * wrapped in a Result.
 */
package network

import android.content.Context
import app.util.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class NetworkControllerImpl(private val context: Context) : NetworkController {

    override suspend fun post(url: String, body: String): NetworkResponse = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // Codes of 400 and above carry their body on the error stream; reading inputStream for
            // them would throw.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            // A null error stream gives an empty body.
            val text = stream?.use { it.readBytes().decodeToString() } ?: ""
            connection.disconnect()
            NetworkResponse(code, text)
        } catch (e: IOException) {
            NetworkResponse(0, e.toString())
        }
    }

    override suspend fun openStream(url: String): Result<InputStream> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val code = connection.responseCode
            // Any code outside 200–299 becomes a Failure that carries the code; no body is read.
            if (code !in 200..299) {
                connection.disconnect()
                Result.Failure("HTTP $code", code)
            } else {
                // Buffering the body lets the connection close before returning.
                val bytes = connection.inputStream.use { it.readBytes() }
                connection.disconnect()
                Result.Success(ByteArrayInputStream(bytes))
            }
        } catch (e: IOException) {
            Result.Failure(e.toString(), cause = e)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
