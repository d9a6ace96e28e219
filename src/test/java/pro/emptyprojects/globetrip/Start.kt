package pro.emptyprojects.globetrip

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's start on a folder of pictures (README): mvn test -Dtest=Start -Dphotos=DIR
// It presses what the page's buttons press and prints what the page receives.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val a = startApp(File(System.getProperty("photos")).absoluteFile)
        val bridge = bridgeOf(a)
        bridge.requestPermission()
        answerPermissions(a, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION)
        bridge.scan()
        awaitJs(a, "gtScanDone", "gtScanError").forEach(::println)
        val photos = get(a, "/data/photos.json")!!.data.reader().readText()
        println("/data/photos.json: $photos")
        val rows = JSONArray(photos)
        bridge.deepAnalyze(JSONArray(List(rows.length()) { rows.getJSONArray(it).get(0).toString() }).toString(), true)
        awaitJs(a, "gtDeepDone").forEach(::println)
        println("/data/deep.json: " + get(a, "/data/deep.json")!!.data.reader().readText())
    }
}
