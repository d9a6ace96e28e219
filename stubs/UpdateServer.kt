// Stand-in for the app's update server: serves a version.json file over HTTPS on this machine
// (127.0.0.1:443), at the path of Gallery.UPDATE_URL, with the key of a PKCS12 keystore.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import pro.emptyprojects.globetrip.Gallery

object UpdateServer {
    fun start(versionJson: File, keystore: File, password: String): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12")
        keystore.inputStream().use { keys.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext(URL(Gallery.UPDATE_URL).path) { ex ->
                val body = versionJson.readBytes()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }
}
