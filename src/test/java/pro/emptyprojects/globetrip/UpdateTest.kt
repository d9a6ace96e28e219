/*
 * Checks the version the bridge reports and the update check: latestVersion fetches version.json
 * from UpdateServer and passes its body to gtLatest as a quoted JSON string, or an empty string
 * once the server is stopped and the fetch fails.
 */
package pro.emptyprojects.globetrip

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun versionAndUpdateCheck() {
        val a = startApp(tmp.root)
        val bridge = bridgeOf(a)
        assertEquals("1.0", bridge.version())
        assertEquals(1L, bridge.versionCode())
        val json = tmp.newFile("version.json").apply { writeText("""{"versionCode":2,"versionName":"1.1"}""") }
        // The server's key comes from the trust store named by the JVM's SSL properties.
        val server = UpdateServer.start(json, File(System.getProperty("javax.net.ssl.trustStore")),
            System.getProperty("javax.net.ssl.trustStorePassword"))
        try {
            bridge.latestVersion()
            assertEquals("""window.gtLatest && gtLatest("{\"versionCode\":2,\"versionName\":\"1.1\"}")""", awaitJs(a, "gtLatest").last())
        } finally { server.stop(0) }
        bridge.latestVersion()
        assertEquals("""window.gtLatest && gtLatest("")""", awaitJs(a, "gtLatest").last())
    }
}
