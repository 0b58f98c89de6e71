// Stand-in for the web hosts the app names (www.songhost.example, www.modelloco.example,
// www.firmware-host.example): one server in this JVM, HTTP on port 80 and HTTPS on port 443, that
// serves stubs/web/<host>/<path>. The hosts file given to the JVM points the names here; the
// HTTPS key is the one in the trust store given to the JVM.
package com.pelbenex.traincontroller.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object WebHosts {
    private var http: HttpServer? = null
    private var https: HttpsServer? = null

    fun start() {
        if (http != null) return
        val root = File(System.getProperty("user.dir"), "stubs/web").canonicalFile
        val storeFile = System.getProperty("javax.net.ssl.trustStore") ?: File(System.getProperty("user.dir"), "target/hosts.jks").path
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        FileInputStream(storeFile).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        // The first provider's TLS: Conscrypt inside a Robolectric sandbox, where the JDK's own
        // engine fails to start beside it.
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        try {
            http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0).apply { createContext("/") { serve(root, it) } }
            https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { serve(root, it) }
            }
        } catch (e: BindException) {
            // Another class loader of this JVM (a second Robolectric sandbox) serves them already.
            http?.stop(0)
            http = null
            return
        }
        http!!.start()
        https!!.start()
    }

    fun stop() {
        http?.stop(0)
        https?.stop(0)
        http = null
        https = null
    }

    private fun serve(root: File, exchange: HttpExchange) {
        exchange.use {
            val host = it.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val file = File(File(root, host), it.requestURI.path).canonicalFile
            if (it.requestMethod != "GET" || !file.path.startsWith(root.path + File.separator) || !file.isFile) {
                it.sendResponseHeaders(404, -1)
                return
            }
            val type = if (file.name.endsWith(".xml")) "text/xml; charset=utf-8" else "application/octet-stream"
            it.responseHeaders.add("Content-Type", type)
            it.sendResponseHeaders(200, file.length())
            it.responseBody.write(file.readBytes())
        }
    }
}
