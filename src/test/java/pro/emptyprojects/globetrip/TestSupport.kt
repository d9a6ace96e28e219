package pro.emptyprojects.globetrip

import android.content.ContentUris
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.MediaStoreProvider
import stubs.Mp4

// Starts the app as Android would, over a folder of media through the MediaStore stand-in. As the
// host, it sets up ML Kit and hands each video's location from its file to the media retriever.
fun startApp(root: File): MainActivity {
    MediaStoreProvider.root = root
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    runCatching { // ML Kit's context is static: only the first start in a run sets it up.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "pro.emptyprojects.globetrip.mlkitinitprovider")
    }
    val app = RuntimeEnvironment.getApplication()
    val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    app.contentResolver.query(videos, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA), null, null, null)!!.use { c ->
        while (c.moveToNext()) Mp4(File(c.getString(1))).location()?.let { loc ->
            val uri = ContentUris.withAppendedId(videos, c.getLong(0))
            for (u in listOf(uri, MediaStore.setRequireOriginal(uri)))
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, u), MediaMetadataRetriever.METADATA_KEY_LOCATION, loc)
        }
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun webOf(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridgeOf(a: MainActivity) = shadowOf(webOf(a)).getJavascriptInterface("Android") as Gallery.Bridge

// The user answers the permission dialog that the page asked for, granting `grants` of it.
fun answerPermissions(a: MainActivity, vararg grants: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val asked = shadowOf(a).lastRequestedPermission
    shadowOf(a.application).grantPermissions(*grants)
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
}

// A request of the page, answered by MainActivity's WebView client.
fun get(a: MainActivity, path: String) = shadowOf(webOf(a)).webViewClient.shouldInterceptRequest(webOf(a),
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://appassets.androidplatform.net$path")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

// Runs the UI thread until a script naming one of `ends` reaches the page; returns each script.
fun awaitJs(a: MainActivity, vararg ends: String): List<String> {
    val web = shadowOf(webOf(a)); val looper = shadowOf(Looper.getMainLooper())
    val mark = String(); webOf(a).evaluateJavascript(mark, null)
    val seen = mutableListOf<String>(); var last = mark
    val deadline = System.currentTimeMillis() + 60_000
    while (seen.none { s -> ends.any { it in s } }) {
        check(System.currentTimeMillis() < deadline) { "no ${ends.toList()} in $seen" }
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        web.lastEvaluatedJavascript.let { if (it !== last) { seen += it; last = it } }
    }
    return seen
}

// A JPEG of one colour, or of noise when `color` is null, with the EXIF that `exif` writes.
fun jpeg(f: File, w: Int = 64, h: Int = 48, color: Int? = 0xff808080.toInt(), exif: ExifInterface.() -> Unit = {}) = f.apply {
    parentFile.mkdirs()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    if (color != null) bmp.eraseColor(color) else bmp.setPixels(IntArray(w * h) { Random.nextInt() or (0xff shl 24) }, 0, w, 0, 0, w, h)
    outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    ExifInterface(this).apply { exif(); saveAttributes() }
}

// An MP4 header with a duration (mvhd) and an ISO 6709 place (©xyz).
fun mp4(f: File, ms: Int, place: String) = f.apply {
    val b = ByteBuffer.allocate(64).putInt(28).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms)
        .putInt(12 + place.length).put("\u00a9xyz".toByteArray(Charsets.ISO_8859_1)).putShort(place.length.toShort()).putShort(0).put(place.toByteArray())
    writeBytes(b.array().copyOf(b.position()))
}
