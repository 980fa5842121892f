// Stand-in for the self-update backend (serviceApiApkFetchUrl): a local HTTPS server.
package updatebackend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * Stand-in for the self-update backend the client asks whether a newer version of the host app
 * exists: an HTTPS server on this machine (certificate made by keytool at start) answering
 * GET /v1/apk/latest_version?packageName=..&versionCode=.. with {"latest_version": bool}, from the
 * latest version codes it is given. [clientSocketFactory] trusts its certificate.
 */
class UpdateBackendStandIn(baseUrl: String) : AutoCloseable {
    private val password = "update-backend".toCharArray()
    private val keyStore: KeyStore = makeKeyStore()
    private val latest = mutableMapOf<String, Long>()
    private val server: HttpsServer

    /** Requests received, as path?query. */
    val requests = mutableListOf<String>()

    init {
        val sslContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            init(keys.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("localhost", URI(baseUrl).port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/v1/apk/latest_version") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            synchronized(requests) { requests.add("${exchange.requestURI.path}?$query") }
            val params = query.split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val known = synchronized(latest) { latest[params["packageName"]] }
            val versionCode = params["versionCode"]?.toLongOrNull()
            val (status, body) = if (known == null || versionCode == null) {
                404 to JSONObject().put("error", "unknown package").toString()
            } else {
                200 to JSONObject().put("latest_version", versionCode >= known).toString()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Sets the latest version code the backend knows for [packageName]. */
    fun publish(packageName: String, versionCode: Long) {
        synchronized(latest) { latest[packageName] = versionCode }
    }

    /** A socket factory that trusts this backend's certificate. */
    fun clientSocketFactory(): SSLSocketFactory {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(keyStore)
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }

    override fun close() = server.stop(0)

    private fun makeKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("update-backend").toFile()
        val file = File(dir, "backend.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply {
            FileInputStream(file).use { load(it, password) }
            file.delete()
            dir.delete()
        }
    }
}
