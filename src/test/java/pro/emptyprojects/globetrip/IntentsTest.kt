/*
 * Checks the intents the bridge starts: a media id opens its image row, or its video row when
 * prefixed with v, with read permission granted; settings open this app's details page; the https
 * vendor address opens while http, another host and a non-URL do not. Saving a base64 data URL
 * writes a JPEG under Pictures/Globetrip, returns its content URI and, when asked, shares it
 * through a chooser.
 */
package pro.emptyprojects.globetrip

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun opensPhotosSettingsAndTheSite() {
        val a = startApp(tmp.root)
        val bridge = bridgeOf(a)
        // Each call takes the oldest started intent not yet taken, or null when none remain.
        fun next() = shadowOf(a).nextStartedActivity
        bridge.openPhoto("3")
        next().run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("content://media/external/images/media/3", data.toString())
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        bridge.openPhoto("v2")
        assertEquals("content://media/external/video/media/2", next().data.toString())
        bridge.openSettings()
        next().run { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action); assertEquals("package:pro.emptyprojects.globetrip", data.toString()) }
        bridge.openUrl("https://vendor.example/globetrip/")
        assertEquals(Uri.parse("https://vendor.example/globetrip/"), next().data)
        for (url in listOf("http://vendor.example/", "https://other.example/", "not a url")) bridge.openUrl(url)
        // One null after the three calls shows that none of them started anything.
        assertNull(next())
    }

    @Test fun savesAndSharesPictures() {
        val jpeg = jpeg(File(tmp.root, "src.jpg")).readBytes()
        // The media folder is a subfolder, so the source JPEG is outside it and the saved picture
        // becomes image 1.
        val a = startApp(File(tmp.root, "phone"))
        val bridge = bridgeOf(a)
        val uri = bridge.saveImage("data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP), "card", true)
        assertEquals("content://media/external/images/media/1", uri)
        assertTrue(jpeg.contentEquals(File(tmp.root, "phone/Pictures/Globetrip/card.jpg").readBytes()))
        shadowOf(a).nextStartedActivity.run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            val send = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        }
        // Undecodable base64 gives an empty string and leaves no file, as the listing below shows.
        assertEquals("", bridge.saveImage("data:image/jpeg;base64,not base64!", "bad", false))
        assertEquals(listOf("card.jpg"), File(tmp.root, "phone/Pictures/Globetrip").list()!!.toList())
        shadowOf(a.application).grantPermissions(READ_MEDIA_IMAGES)
        bridge.scan()
        awaitJs(a, "gtScanDone")
        // After the grant, the scan lists the saved picture as its first row, id 1.
        assertTrue(get(a, "/data/photos.json")!!.data.reader().readText().startsWith("[[1,"))
    }
}
