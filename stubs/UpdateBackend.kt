// A stand-in for the update backend at https://updates.example, a server that can't be had here.
// It serves HTTPS on 127.0.0.1:443 with the certificate that the build makes (the JVM resolves
// updates.example to 127.0.0.1 through the build's hosts file) and answers from a folder:
// - CHANNEL-VERSIONCODE.apk: the car app's releases; an empty one announces a version with no APK;
// - settings.properties, each key optional: channel (the vehicles' channel; else the request's),
//   cpi, cpni, it (seconds) and p (runtime permissions to grant, comma-separated).
// GET /check/VIN, /apk/NAME and /result/VIN as the app uses them; a check that it can't answer (a
// malformed setting) gets {"error": ...}. It prints each request.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateBackend(private val folder: File) : AutoCloseable {
    /** Every request received, in order. */
    val requests = CopyOnWriteArrayList<URI>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("backend.keystore.password").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("backend.keystore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password) }
        // The host's TLS provider (Conscrypt under Robolectric) serves too.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += uri
        val (_, kind, name) = uri.rawPath.split("/", limit = 3) + listOf("", "", "")
        val query = query(uri)
        println("backend: ${exchange.requestMethod} /$kind/${URLDecoder.decode(name, "utf-8")} $query")
        val file = File(folder, name)
        val body = when {
            kind == "check" -> runCatching { check(query) }.getOrElse { JSONObject().put("error", it.toString()) }.toString().toByteArray()
            kind == "result" -> "ok".toByteArray()
            kind == "apk" && file.isFile -> file.readBytes()
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }

    private fun check(query: Map<String, String>): JSONObject {
        val settings = Properties()
        File(folder, "settings.properties").takeIf { it.exists() }?.reader()?.use { settings.load(it) }
        val channel = settings.getProperty("channel") ?: query["c"] ?: "stable"
        val newest = folder.listFiles().orEmpty()
            .mapNotNull { file ->
                RELEASE.matchEntire(file.name)?.takeIf { it.groupValues[1] == channel }?.let { it.groupValues[2].toLong() to file }
            }
            .maxByOrNull { it.first }
        return JSONObject().apply {
            put("rid", query["rid"])
            put("vc", newest?.first ?: 0L)
            put("c", channel)
            newest?.second?.takeIf { it.length() > 0 }?.let { put("du", "https://updates.example/apk/${it.name}") }
            for (key in listOf("cpi", "cpni", "it")) settings.getProperty(key)?.let { put(key, it.trim().toInt()) }
            settings.getProperty("p")?.let { put("p", JSONArray(it.split(",").map(String::trim))) }
        }
    }

    companion object {
        private val RELEASE = Regex("(.+)-(\\d+)\\.apk")

        /** Makes a car-app APK with stubs/make-car-apk: options are a package name and --unsigned. */
        fun makeCarApk(out: File, version: Long, vararg options: String) {
            val command = listOf("stubs/make-car-apk", out.path, version.toString()) + options
            check(ProcessBuilder(command).inheritIO().start().waitFor() == 0) { "$command failed" }
        }

        /** The decoded query parameters of a request. */
        fun query(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "utf-8") }
    }
}
