/*
 * Checks media permissions, the scan that writes /data/photos.json, and how the photo and data
 * paths are served. Each scan row is [id, taken ms, latitude, longitude, width, height, folder, a
 * 0/1 value, duration ms], sorted by taken time; images have numeric ids and videos v-prefixed
 * ones. Scans keep scan-cache.json: a file is read again when its modified time or the
 * media-location grant changes, and not when just its content does.
 */
package pro.emptyprojects.globetrip

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun scan(a: MainActivity): List<String> {
        bridgeOf(a).scan()
        // Returns every script the page received up to the done or error call, progress calls
        // included.
        return awaitJs(a, "gtScanDone", "gtScanError")
    }
    private fun photos(a: MainActivity) = JSONArray(get(a, "/data/photos.json")!!.data.reader().readText())
    private fun ids(a: MainActivity) = photos(a).let { p -> List(p.length()) { p.getJSONArray(it).get(0).toString() } }

    @Test fun mediaAccessFollowsTheGrants() {
        val a = startApp(tmp.root)
        val bridge = bridgeOf(a)
        shadowOf(a.application).grantPermissions(ACCESS_MEDIA_LOCATION)
        // Location access alone is not enough: without READ_MEDIA_IMAGES the state is denied.
        assertEquals("denied", bridge.permission())
        assertFalse(bridge.hasVideo())
        bridge.requestPermission()
        answerPermissions(a, READ_MEDIA_IMAGES)
        val asked = shadowOf(a).lastRequestedPermission
        // All three permissions are requested together, in this order.
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION), asked.requestedPermissions.toList())
        assertEquals("""window.gtPermission && gtPermission("granted")""", shadowOf(webOf(a)).lastEvaluatedJavascript)
        shadowOf(a.application).denyPermissions(ACCESS_MEDIA_LOCATION)
        // Images without media location reads as noloc.
        assertEquals("noloc", bridge.permission())
        shadowOf(a.application).grantPermissions(READ_MEDIA_VIDEO)
        assertTrue(bridge.hasVideo())
    }

    @Test fun scanWritesPhotosByTakenTimeWithTheirPlaces() {
        jpeg(File(tmp.root, "cam/a.jpg")) { setLatLong(59.5, 30.25); setAttribute("Make", "Canon"); setAttribute(TAG_DATETIME_ORIGINAL, "2024:01:01 10:00:00") }
        jpeg(File(tmp.root, "trip/b.jpg")) { setLatLong(0.0, 0.0); setAttribute(TAG_DATETIME_ORIGINAL, "2023:01:01 10:00:00") }
        jpeg(File(tmp.root, "trip/c.jpg"), 80, 60) {
            setAttribute("GPSLatitude", "95/1,0/1,0/1"); setAttribute("GPSLatitudeRef", "N")
            setAttribute("GPSLongitude", "10/1,0/1,0/1"); setAttribute("GPSLongitudeRef", "E")
            setAttribute("Model", "X"); setAttribute(TAG_DATETIME_ORIGINAL, "2025:01:01 10:00:00")
        }
        mp4(File(tmp.root, "cam/v.mp4"), 5000, "+48.8584+002.2945/").setLastModified(1_800_000_000_000)
        val a = startApp(tmp.root)
        val bridge = bridgeOf(a)
        bridge.requestPermission()
        answerPermissions(a, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION)
        assertFalse(bridge.hasScan())
        // Progress is reported before and after the four files, as done count and total.
        assertEquals(listOf("window.gtScanProgress && gtScanProgress(0, 4)",
            "window.gtScanProgress && gtScanProgress(4, 4)", "window.gtScanDone && gtScanDone()"), scan(a))
        assertTrue(bridge.hasScan())
        // Row order follows taken time: b (2023), a (2024), c (2025), then the video, which has no
        // creation time and so carries its modified time, 1800000000 s, in ms. Latitude 95 and 0,0
        // both give null places; index 7 is 1 for the rows with Make or Model set and for the
        // video.
        assertEquals("""[[2,1672567200000,null,null,64,48,"trip",0,0],[1,1704103200000,59.5,30.25,64,48,"cam",1,0],""" +
            """[3,1735725600000,null,null,80,60,"trip",1,0],["v1",1800000000000,48.8584,2.2945,0,0,"cam",1,5000]]""",
            photos(a).toString())
    }

    @Test fun scanRules() {
        val f = jpeg(File(tmp.root, "cam/a.jpg")) { setLatLong(10.0, 20.0) }
        val gone = jpeg(File(tmp.root, "cam/b.jpg"))
        mp4(File(tmp.root, "cam/v.mp4"), 1000, "+1.5+2.5/")
        val a = startApp(tmp.root)
        val app = shadowOf(a.application)
        app.grantPermissions(READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION)
        scan(a)
        assertEquals(listOf("1", "2"), ids(a)) // videos only with their permission
        fun lat() = photos(a).getJSONArray(ids(a).indexOf("1")).getDouble(2)
        val t = f.lastModified()
        jpeg(f) { setLatLong(30.0, 40.0) }
        // Restoring the old time leaves the content as the only change.
        f.setLastModified(t)
        scan(a)
        assertEquals(10.0, lat(), 0.0) // the same modified time: not read again
        // Five seconds later, a change that shows even in whole-second modified times.
        f.setLastModified(t + 5000)
        scan(a)
        assertEquals(30.0, lat(), 0.0)
        jpeg(f) { setLatLong(50.0, 40.0) }
        f.setLastModified(t + 5000)
        app.denyPermissions(ACCESS_MEDIA_LOCATION)
        scan(a)
        assertEquals(50.0, lat(), 0.0) // the media-location grant changed: read again
        app.grantPermissions(READ_MEDIA_VIDEO)
        gone.delete()
        scan(a)
        // The deleted b.jpg drops out of the rows and of the cache, and the newly allowed video
        // comes in.
        assertEquals(setOf("1", "v1"), ids(a).toSet())
        assertEquals(setOf("1", "v1"), JSONObject(File(a.filesDir, "scan-cache.json").readText()).keys().asSequence().toSet())
        File(a.filesDir, "photos.json").apply { delete(); mkdir() }
        // With photos.json replaced by a folder the write fails, and the page gets gtScanError
        // with a quoted message.
        assertTrue(scan(a).last().startsWith("window.gtScanError && gtScanError(\""))
    }

    @Test fun servesPhotosAndData() {
        jpeg(File(tmp.root, "cam/big.jpg"), 3000, 1000)
        mp4(File(tmp.root, "cam/v.mp4"), 1000, "+1+2/")
        val a = startApp(tmp.root)
        fun size(path: String) = get(a, path)!!.let {
            assertEquals("image/jpeg", it.mimeType)
            BitmapFactory.decodeStream(it.data).run { width to height }
        }
        // 3000×1000 scaled by 0.12 keeps its 3:1 shape as a 360×120 thumbnail.
        assertEquals(360 to 120, size("/photo/t/1"))
        // The full view is downscaled to 2000–2048 wide, keeping the 3:1 ratio, so height stays
        // under 700.
        assertTrue(size("/photo/f/1").let { (w, h) -> w in 2000..2048 && h < 700 })
        assertTrue(size("/photo/f/v1").first > 0)
        for (p in listOf("/photo/t", "/photo/t/9", "/photo/f/x", "/data/photos.json", "/data/x.json", "/data/deep.json"))
            // Malformed, unknown-id, unknown-kind and unknown-file paths are 404, as are both data
            // files before any scan or analysis.
            assertEquals(p, 404, get(a, p)!!.statusCode)
        scan(a)
        val data = get(a, "/data/photos.json")!!
        assertEquals(200, data.statusCode)
        assertEquals("no-store", data.responseHeaders["Cache-Control"])
    }
}
