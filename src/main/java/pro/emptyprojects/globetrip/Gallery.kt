package pro.emptyprojects.globetrip

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Size
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import androidx.exifinterface.media.ExifInterface
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Photo gallery bridge plus asset-loader handlers that serve MediaStore images/thumbnails into the
// web UI.
class Gallery(private val act: MainActivity) {

    private val cr = act.contentResolver
    private val cacheFile = File(act.filesDir, "scan-cache.json")
    private val outFile = File(act.filesDir, "photos.json")
    private val deep = Deep(act) { uriOf(it) }
    @Volatile private var scanning = false
    private val readPermission = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    private val videoPermission = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    // Photo ids are "<mediastore id>" for images and "v<id>" for videos.
    fun uriOf(id: String): Uri = if (id.startsWith("v"))
        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.drop(1).toLong())
    else ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())

    private fun granted(p: String) =
        act.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    // granted / noloc (no ACCESS_MEDIA_LOCATION → GPS can't be read) / denied
    fun permissionState(): String = when {
        !granted(readPermission) -> "denied"
        // The read permission is checked first, so "denied" wins over "noloc".
        !granted(Manifest.permission.ACCESS_MEDIA_LOCATION) -> "noloc"
        else -> "granted"
    }

    // Full scan: query MediaStore → EXIF in parallel (raw GPS from unredacted files) → photos.json.
    // Incremental: results are cached per photo by modified time; the album is rewritten from
    // scratch each run. The cache carries a `locFlag` (whether ACCESS_MEDIA_LOCATION was granted):
    // if it changed, those photos are re-read from disk.
    private fun startScan() {
        // A second call while a scan runs is ignored.
        if (scanning) return
        scanning = true
        thread(name = "gallery-scan") {
            try {
                scan()
                act.js("window.gtScanDone && gtScanDone()")
            } catch (e: Exception) {
                act.js("window.gtScanError && gtScanError(${JSONObject.quote(e.message ?: e.toString())})")
            } finally {
                // Reset even after an error, so a later call can scan again.
                scanning = false
            }
        }
    }

    // One raw photo row from MediaStore (album + taken time + dimensions), before EXIF is read.
    private class Row(val key: String, val taken: Long, val modified: Long,
                      val w: Int, val h: Int, val album: String, val dur: Long) {
        val video get() = key.startsWith("v")
        var exif: Exif? = null
    }

    // Run one MediaStore query and append rows under the given key prefix ("" images / "v" videos).
    private fun query(uri: Uri, prefix: String, rows: MutableList<Row>) {
        // For images the seventh column repeats _ID so both queries share one projection; its
        // value is never read and dur stays 0.
        val dur = if (prefix == "v") MediaStore.Video.Media.DURATION else MediaStore.Images.Media._ID
        cr.query(uri, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dur),
            null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so a missing or zero
                // taken time falls back to modified × 1000 (modified 1_500 gives taken 1_500_000).
                val modified = c.getLong(2)
                rows += Row(prefix + c.getLong(0),
                    c.getLong(1).let { if (it > 0) it else modified * 1000 },
                    modified, c.getInt(3), c.getInt(4), c.getString(5) ?: "",
                    if (prefix == "v") c.getLong(6) else 0L)
            }
        }
    }

    private fun scan() {
        // A missing or corrupt cache means every photo is read again.
        val cached = runCatching { JSONObject(cacheFile.readText()) }.getOrElse { JSONObject() }
        val fresh = JSONObject()
        val locFlag = granted(Manifest.permission.ACCESS_MEDIA_LOCATION)

        // Build the album from photos + videos (videos only with the video permission).
        val all = mutableListOf<Row>()
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "", all)
        if (granted(videoPermission)) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v", all)
        // Rows are ordered by taken time ascending, and photos.json keeps that order.
        val rows = all.sortedBy { it.taken }

        // Cache entries are [modified, lat, lng, locFlag, camera]. Entries shorter than 4 skip the
        // locFlag check, and entries shorter than 5 with no location are read again.
        val todo = rows.filter { r ->
            val c = cached.optJSONArray(r.key)
            // Re-scan if the photo changed OR the location-permission state changed.
            // Otherwise reuse the cached entry.
            if (c != null && c.optLong(0) == r.modified &&
                (c.length() < 4 || c.optBoolean(3) == locFlag)) {
                val cLat = if (c.isNull(1)) null else c.getDouble(1)
                // legacy entries without a camera flag get re-read once to compute it
                if (c.length() < 5 && cLat == null) true else {
                    val cLng = if (cLat == null) null else c.getDouble(2)
                    // A shorter entry that still holds a location counts as camera, matching
                    // readExif, where a location alone sets camera.
                    val cCam = if (c.length() < 5) true else c.optBoolean(4)
                    r.exif = Exif(cLat, cLng, cCam); false
                }
            } else true
        }

        // Reused rows go into the new cache first, so every checkpoint below already includes
        // them.
        rows.filter { it.exif != null }.forEach { cachePut(fresh, locFlag, it) }

        // Parallel EXIF read for new/changed photos on a bounded pool. Each Exif also records
        // whether the file has camera Make/Model.
        val done = AtomicInteger(rows.size - todo.size)
        act.js("window.gtScanProgress && gtScanProgress(${done.get()}, ${rows.size})")
        val pool = Executors.newFixedThreadPool(4)
        try {
            // invokeAll blocks until the whole chunk is done, so a kill loses at most one chunk of
            // reads.
            for (chunk in todo.chunked(1500)) {
                pool.invokeAll(chunk.map { r ->
                    Callable {
                        // raw unredacted EXIF (phone files); video GPS via ISO6709 location metadata
                        r.exif = if (r.video) readVideo(uriOf(r.key), locFlag)
                                 else readExif(uriOf(r.key), locFlag)
                        val d = done.incrementAndGet()
                        // Each worker gets a distinct count from the atomic increment, so exactly
                        // one thread reports each multiple of 40.
                        if (d % 40 == 0) act.js("window.gtScanProgress && gtScanProgress($d, ${rows.size})")
                    }
                })
                // Cache writes happen only here on the scan thread, after the chunk's workers have
                // finished, never inside the workers.
                chunk.forEach { cachePut(fresh, locFlag, it) }
                cacheFile.writeText(fresh.toString()) // checkpoint so a kill keeps progress
            }
            act.js("window.gtScanProgress && gtScanProgress(${rows.size}, ${rows.size})")
        } finally { pool.shutdownNow() }

        val out = JSONArray()
        // Every row has exif by now, either from the cache or from a worker, because readExif and
        // readVideo return an Exif instead of throwing.
        rows.forEach { r -> val e = r.exif!!
            // Output rows are [id, taken, lat, lng, w, h, album, camera 0/1, dur]. Image ids are
            // written as numbers and video ids as "v<id>" strings.
            out.put(JSONArray().put(r.key.toLongOrNull() ?: r.key).put(r.taken)
                .put(e.lat ?: JSONObject.NULL).put(e.lng ?: JSONObject.NULL)
                .put(r.w).put(r.h).put(r.album).put(if (e.camera) 1 else 0).put(r.dur)) }
        outFile.writeText(out.toString())
        // The new cache holds only rows seen in this run, so rewriting it drops stale keys.
        cacheFile.writeText(fresh.toString()) // drop entries for deleted/moved photos
    }

    private fun cachePut(out: JSONObject, locFlag: Boolean, r: Row) {
        val e = r.exif!!
        out.put(r.key, JSONArray().put(r.modified)
            .put(e.lat ?: JSONObject.NULL).put(e.lng ?: JSONObject.NULL)
            .put(locFlag).put(e.camera))
    }

    private fun readExif(uri: Uri, locFlag: Boolean): Exif = runCatching {
        // The original, unredacted file is requested only when ACCESS_MEDIA_LOCATION is granted.
        // Otherwise the provider's stream may have its GPS removed.
        cr.openInputStream(if (locFlag) MediaStore.setRequireOriginal(uri) else uri)?.use { s ->
            val x = ExifInterface(s)
            val ll = x.latLong?.takeIf {
                // A 0,0 position or out-of-range values are treated as no location.
                !(it[0] == 0.0 && it[1] == 0.0) && it[0] in -90.0..90.0 && it[1] in -180.0..180.0
            }
            Exif(ll?.get(0), ll?.get(1),
                ll != null || !x.getAttribute("Make").isNullOrBlank() || !x.getAttribute("Model").isNullOrBlank())
        } ?: Exif(null, null, true)
    }.getOrElse { Exif(null, null, true) }

    // Video GPS lives in container location metadata as an ISO 6709 string like "+59.9311+030.3609/".
    private fun readVideo(uri: Uri, locFlag: Boolean): Exif {
        val mr = MediaMetadataRetriever()
        return try {
            mr.setDataSource(act, if (locFlag) MediaStore.setRequireOriginal(uri) else uri)
            val loc = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
            // find takes the first two signed numbers as lat and lng; any altitude after them is
            // ignored.
            val m = loc?.let(ISO6709::find)
            val lat = m?.groupValues?.get(1)?.toDoubleOrNull()
            val lng = m?.groupValues?.get(2)?.toDoubleOrNull()
            if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0) &&
                lat in -90.0..90.0 && lng in -180.0..180.0) Exif(lat, lng, true)
            else Exif(null, null, true)
        } catch (e: Exception) { Exif(null, null, true) } finally { runCatching { mr.release() } }
    }

    // ── asset-loader handlers ───────────────────────────────────────────────────────────

    private fun response(mime: String, bytes: ByteArray, cache: String) = WebResourceResponse(
        mime, null, 200, "OK", mapOf("Cache-Control" to cache), ByteArrayInputStream(bytes))

    private fun notFound() = WebResourceResponse(
        "text/plain", null, 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    // t/<id> → small square thumbnail · any other kind/<id> → display-size image
    val photoHandler = object : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? = runCatching {
            // A path without "/" fails to destructure and ends up as the 404 below.
            val (kind, id) = path.split("/", limit = 2)
            val uri = uriOf(id)
            val bmp = if (kind == "t") cr.loadThumbnail(uri, Size(360, 360), null)
            else if (id.startsWith("v")) cr.loadThumbnail(uri, Size(1280, 1280), null) // videos: a framed still
            else decodeScaled(uri, 2048)
            val buf = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, if (kind == "t") 80 else 88, buf)
            // The bitmap is no longer needed once the JPEG bytes are in buf.
            bmp.recycle()
            response("image/jpeg", buf.toByteArray(), "max-age=86400") // same id ⇒ same bytes
        }.getOrElse { notFound() }
    }

    val dataHandler = object : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            // Only these two names map to files; any other path returns 404.
            val f = when (path) { "photos.json" -> outFile; "deep.json" -> deep.file; else -> null }
            return if (f != null && f.exists()) response("application/json", f.readBytes(), "no-store") else notFound()
        }
    }

    private fun decodeScaled(uri: Uri, max: Int) =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(cr, uri)) { dec, info, _ ->
            val s = max / maxOf(info.size.width, info.size.height).toFloat()
            if (s < 1f) dec.setTargetSize((info.size.width * s).toInt(), (info.size.height * s).toInt())
            dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // software bitmap, not a hardware one
        }

    // ── JS bridge ───────────────────────────────────────────────────────────────────────

    inner class Bridge {
        @JavascriptInterface fun permission() = permissionState()
        // Ask for the media permissions and for reading photo locations.
        @JavascriptInterface
        fun requestPermission() = act.runOnUiThread {
            // Below API 33 both media permissions are READ_EXTERNAL_STORAGE, so duplicates are
            // removed before asking.
            val perms = listOf(
                readPermission, videoPermission,
                Manifest.permission.ACCESS_MEDIA_LOCATION
            ).distinct()
            act.requestPermissions(perms.toTypedArray(), PERMISSION_REQUEST)
        }
        @JavascriptInterface fun hasVideo() = granted(videoPermission)
        @JavascriptInterface
        fun openSettings() = act.runOnUiThread {
            act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", act.packageName, null)))
        }
        @JavascriptInterface fun scan() = startScan()
        @JavascriptInterface fun hasScan() = outFile.exists() // whether a previous scan exists
        /**
         * Malformed ids JSON becomes an empty list rather than an error.
         */
        @JavascriptInterface fun deepAnalyze(ids: String, labels: Boolean) {
            val list = runCatching {
                val arr = JSONArray(ids); List(arr.length()) { arr.getString(it) }
            }.getOrElse { emptyList() }
            deep.start(list, labels, granted(Manifest.permission.ACCESS_MEDIA_LOCATION))
        }
        @JavascriptInterface
        fun openPhoto(id: String) = act.runOnUiThread {
            runCatching {
                // content:// needs a read grant to reach the external viewer.
                act.startActivity(Intent(Intent.ACTION_VIEW, uriOf(id))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
        // installed version (name + code)
        @JavascriptInterface fun version(): String = act.packageManager
            .getPackageInfo(act.packageName, 0).versionName ?: ""
        @JavascriptInterface fun versionCode(): Long = act.packageManager
            .getPackageInfo(act.packageName, 0).longVersionCode
        // Fetch the published version.json off-main and hand it to the web side ("" on failure).
        @JavascriptInterface fun latestVersion() { thread(name = "update-check") {
            val json = runCatching {
                val c = URL(UPDATE_URL).openConnection()
                c.connectTimeout = 8000; c.readTimeout = 8000; c.useCaches = false
                c.inputStream.bufferedReader().use { it.readText() }
            }.getOrElse { "" }
            // quote turns the body into a JS string literal; on failure the web side gets "".
            act.js("window.gtLatest && gtLatest(${JSONObject.quote(json)})")
        } }
        // Save a generated frame (image data: URL) to the public Pictures gallery via MediaStore;
        // the file lands in Pictures/Globetrip/. With `share`, also opens the system share sheet.
        // Returns the new content URI, or "" on failure.
        @JavascriptInterface fun saveImage(base64: String, name: String, share: Boolean) = runCatching {
            // Drops the "data:...;base64," prefix. If there is no comma, the whole string is
            // decoded.
            val bytes = Base64.decode(base64.substringAfter(","), Base64.DEFAULT)
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Globetrip")
            }
            // A failed insert or open throws here and the call returns "".
            val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
            cr.openOutputStream(uri)!!.use { it.write(bytes) }
            if (share) act.runOnUiThread { runCatching {
                act.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }, "Поделиться открыткой"))
            } }
            uri.toString()
        }.getOrDefault("")
        // Open an https URL on the app's own site in the default browser; other URLs are ignored.
        @JavascriptInterface fun openUrl(url: String) = act.runOnUiThread {
            val u = Uri.parse(url)
            // Only https with exactly this host is opened.
            if (u.scheme == "https" && u.host == "vendor.example")
                runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, u)) }
        }
    }

    companion object {
        const val UPDATE_URL = "https://vendor.example/globetrip/static/app/version.json"
        const val PERMISSION_REQUEST = 1
        // ISO 6709 geographic point: "+<lat>±<lng>" optionally followed by altitude (e.g. "+59.9311+030.3609/").
        private val ISO6709 = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""")
    }

    /**
     * lat and lng are both null or both set; camera marks files with Make/Model or a location.
     */
    private class Exif(val lat: Double?, val lng: Double?, val camera: Boolean)
}
