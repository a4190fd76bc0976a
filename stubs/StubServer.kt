// Stand-in for the manifest server, which can't be had here: an HTTPS static file server on
// 127.0.0.1:443 that serves the folder -Dstub.root for every host name in stubs/hosts, with the key
// that prepare-android.sh made. HostRule starts it, and the host's part of a launch, for the start
// (StartApp) and the tests.
package dev.cyvinex.manager.stubs

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.rules.ExternalResource
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    val root = File(System.getProperty("stub.root", "target/www"))
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/server.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            start()
        }
    }
}

/**
 * Serves StubServer's folder and starts the app as a new process would: no ViewModel factory kept
 * from an earlier launch in this JVM, and the manifest's content providers installed (androidx.startup
 * brings up WorkManager). before(), if given, runs first.
 */
class HostRule(private val before: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        before.invoke()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        StubServer.start()
        ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
            .acquireContentProviderClient("dev.cyvinex.manager.androidx-startup")!!.close()
    }
}
