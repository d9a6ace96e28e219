/*
 * Starts the app over an empty folder and checks its wiring: the WebView loaded index.html from
 * the loader's default domain, the "Android" interface is Gallery's bridge, and the manifest's
 * theme and icon, the background colour and both launcher drawables resolve.
 */
package pro.emptyprojects.globetrip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun appStartsWithThePageItsBridgeAndResources() {
        val a = startApp(tmp.root)
        val web = shadowOf(webOf(a))
        assertEquals("https://appassets.androidplatform.net/assets/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is Gallery.Bridge)
        // Goes through the WebView client, so this shows the /assets/ handler serves the page, as
        // HTML that contains gtScanDone.
        val page = get(a, "/assets/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("gtScanDone"))
        val app = a.applicationInfo
        assertEquals(R.style.Theme_Globetrip, app.theme)
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(0xFF10202E.toInt(), a.getColor(R.color.bg))
        assertNotNull(a.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(a.getDrawable(R.drawable.ic_launcher_fg))
    }
}
