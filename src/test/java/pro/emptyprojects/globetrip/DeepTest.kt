/*
 * Drives deep analysis through the bridge and reads its result from /data/deep.json, where each
 * analysed id maps to an array: index 0 is higher for noise than for flat grey, index 1 lower for
 * a dark picture, index 2 a 16-hex-digit value equal for identical bytes, index 3 the EXIF
 * altitude or null, index 4 colour labels, or null when labels were not asked for.
 */
package pro.emptyprojects.globetrip

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun deep(a: MainActivity, ids: String, labels: Boolean): JSONObject {
        bridgeOf(a).deepAnalyze(ids, labels)
        assertEquals("window.gtDeepDone && gtDeepDone()", awaitJs(a, "gtDeepDone").last())
        // Any answer other than 200, as before any analysis, reads as an empty object.
        return get(a, "/data/deep.json")!!.run { if (statusCode == 200) JSONObject(data.reader().readText()) else JSONObject() }
    }

    @Test fun deepAnalysisMeasuresEachPhoto() {
        val sharp = jpeg(File(tmp.root, "a.jpg"), 256, 192, null)
        sharp.copyTo(File(tmp.root, "b.jpg"))
        jpeg(File(tmp.root, "c.jpg"), 256, 192)
        jpeg(File(tmp.root, "d.jpg"), 256, 192, 0xff101010.toInt()) { setAltitude(1234.0) }
        mp4(File(tmp.root, "v.mp4"), 1000, "+1+2/")
        val out = deep(startApp(tmp.root), """["1","2","3","4","v1"]""", true)
        // Files a to d get ids 1 to 4 because the media folder is numbered in sorted file order.
        val (a, b, flat, dark, video) = listOf("1", "2", "3", "4", "v1").map { out.getJSONArray(it) }
        assertTrue(a.getInt(0) > flat.getInt(0))
        assertTrue(dark.getInt(1) < minOf(a.getInt(1), flat.getInt(1)))
        assertTrue(a.getString(2).matches(Regex("[0-9a-f]{16}")))
        assertEquals(a.getString(2), b.getString(2))
        assertNotEquals(a.getString(2), flat.getString(2))
        assertEquals(1234, dark.getInt(3))
        assertTrue(a.isNull(3) && video.isNull(3))
        assertEquals("Black", dark.getJSONArray(4).getString(0))
    }

    @Test fun deepAnalysisRules() {
        val f = jpeg(File(tmp.root, "a.jpg"))
        val a = startApp(tmp.root)
        val first = deep(a, """["1","2"]""", false)
        assertEquals(listOf("1"), first.keys().asSequence().toList()) // no photo 2: left out
        assertTrue(first.getJSONArray("1").isNull(4))
        jpeg(f, color = 0xff000000.toInt())
        assertEquals(first.toString(), deep(a, """["1"]""", false).toString()) // read already
        // Input that is not JSON still ends with gtDeepDone and leaves the stored results as they
        // were.
        assertEquals(first.toString(), deep(a, "not json", true).toString())
        jpeg(File(tmp.root, "b.jpg"))
        // With labels asked for, photo 1 is measured again, so its labels now reflect the black
        // repaint.
        val again = deep(a, """["1","2"]""", true)
        assertEquals(listOf("Black"), again.getJSONArray("1").getJSONArray(4).let { List(it.length()) { i -> it.getString(i) } })
        assertTrue(again.has("2")) // tried again
    }
}
