// Stand-in hosts for tests and the start: one HTTPS server on 127.0.0.1:443 that answers for api.schoolapp.example
// (SchoolApi), updates.example and releases.example (UpdateServer), routed on the request's host. The build's JVM
// settings (src/test/resources: hosts file and trust store) send those names here; the app's URLs stay as they are.
package io.talbevo.teacher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServer {
    private var server: HttpsServer? = null

    /** Starts the server once, and lays the stand-ins' data anew. */
    @Synchronized
    fun start() {
        SchoolApi.reset()
        UpdateServer.reset()
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { load(StubServer::class.java.getResourceAsStream("/server.p12"), password) }
        val context = SSLContext.getInstance("TLS", "SunJSSE")
        context.init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers, null, null)
        // Made before Robolectric installs Conscrypt, which this JDK server cannot work with.
        context.createSSLEngine()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, bytes, type) = when (host) {
            "api.schoolapp.example" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val (code, json) = SchoolApi.handle(exchange.requestMethod, exchange.requestURI.path, token, JSONObject(body.ifBlank { "{}" }))
                Triple(code, json.toString().toByteArray(), "application/json")
            }
            else -> UpdateServer.handle(host, exchange.requestURI.path)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
