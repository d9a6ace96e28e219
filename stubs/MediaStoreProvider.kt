// Stand-in for Android's MediaStore, which Robolectric lacks: a content provider for the authority
// "media" over one folder (`root`). Its pictures (jpg, png) are MediaStore.Images rows and its
// videos (mp4) MediaStore.Video rows, each kind numbered from 1 in the order first seen.
// Thumbnails are scaled to the size asked for; a video's still is a plain grey placeholder.
package stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer

class MediaStoreProvider : ContentProvider() {

    private val ids = mapOf(false to LinkedHashMap<File, Long>(), true to LinkedHashMap<File, Long>())

    override fun onCreate() = true

    private fun isVideo(uri: Uri) = uri.pathSegments.getOrNull(1) == "video"

    // id → file of one kind, for the files that are in the folder now.
    @Synchronized
    private fun files(video: Boolean): Map<Long, File> {
        val known = ids.getValue(video)
        root.walk().filter { it.isFile && it.extension.lowercase() in if (video) VIDEOS else IMAGES }
            .sorted().forEach { known.getOrPut(it) { known.size + 1L } }
        return known.filterKeys { it.exists() }.entries.associate { (f, id) -> id to f }
    }

    // The file that the id was given to; the folder is walked again only for an id not yet given.
    private fun fileOf(uri: Uri): File {
        val video = isVideo(uri); val id = ContentUris.parseId(uri)
        return synchronized(this) { ids.getValue(video).entries.find { it.value == id }?.key }?.takeIf { it.exists() }
            ?: files(video)[id] ?: throw FileNotFoundException(uri.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       args: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
        val video = isVideo(uri)
        for ((id, f) in files(video)) {
            val mp4 = if (video) Mp4(f) else null
            val size = if (mp4 != null) mp4.size() else BitmapFactory.Options()
                .apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(f.path, this) }
                .let { it.outWidth to it.outHeight }
            addRow(projection!!.map { col -> when (col) {
                MediaColumns._ID -> id
                MediaColumns.DATA -> f.path
                MediaColumns.DATE_TAKEN -> mp4?.created() ?: runCatching {
                    ExifInterface(f).dateTimeOriginal }.getOrNull() ?: 0L
                MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
                MediaColumns.WIDTH -> size.first
                MediaColumns.HEIGHT -> size.second
                MediaColumns.BUCKET_DISPLAY_NAME -> f.parentFile?.name
                MediaColumns.DURATION -> mp4?.duration() ?: 0L
                else -> null
            } })
        }
    }

    override fun getType(uri: Uri) =
        if (isVideo(uri)) "video/mp4" else "image/" + fileOf(uri).extension.lowercase().replace("jpg", "jpeg")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    // ContentResolver.loadThumbnail asks for "image/*" with the wanted size in EXTRA_SIZE.
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val want = opts?.getParcelable(ContentResolver.EXTRA_SIZE, Point::class.java)
            ?: return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val f = fileOf(uri)
        val src = if (isVideo(uri)) Bitmap.createBitmap(want.x, want.x * 9 / 16, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.GRAY) }
        else BitmapFactory.decodeFile(f.path) ?: throw FileNotFoundException(uri.toString())
        val s = minOf(1f, want.x / src.width.toFloat(), want.y / src.height.toFloat())
        val thumb = Bitmap.createScaledBitmap(src, maxOf(1, (src.width * s).toInt()), maxOf(1, (src.height * s).toInt()), true)
        val tmp = File.createTempFile("thumb", ".jpg", context!!.cacheDir)
        tmp.outputStream().use { thumb.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
        return AssetFileDescriptor(fd, 0, tmp.length()).also { tmp.delete() }
    }

    // A new file under the row's RELATIVE_PATH, named by DISPLAY_NAME with its type's extension.
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val video = isVideo(uri)
        var name = values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "media"
        if (File(name).extension.lowercase() !in if (video) VIDEOS else IMAGES) name += if (video) ".mp4" else ".jpg"
        val dir = File(root, values?.getAsString(MediaColumns.RELATIVE_PATH) ?: "").apply { mkdirs() }
        val f = File(dir, name).apply { createNewFile() }
        return ContentUris.withAppendedId(uri, files(video).entries.first { it.value == f }.key)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        @JvmStatic var root = File(".")
        private val IMAGES = setOf("jpg", "jpeg", "png")
        private val VIDEOS = setOf("mp4")
    }
}

// The few boxes of an MP4 file that MediaStore reads, found by their four-letter type.
class Mp4(file: File) {
    private val b = ByteBuffer.wrap(file.readBytes())

    // Start of the box's content after its type (and after version and flags, for full boxes).
    private fun box(type: String, full: Boolean = true, from: Int = 4): Int? {
        val t = type.toByteArray(Charsets.ISO_8859_1)
        for (i in from..b.limit() - 8) if ((0..3).all { b.get(i + it) == t[it] }) return i + if (full) 8 else 4
        return null
    }

    // Looked for once: both duration and creation time are read from it.
    private val mvhd by lazy { box("mvhd") }

    private fun v1(at: Int) = b.get(at - 4).toInt() == 1
    private fun num(at: Int, long: Boolean) = if (long) b.getLong(at) else b.getInt(at).toLong() and 0xffffffffL

    fun duration() = mvhd?.let { at ->
        val v1 = v1(at); val scale = num(at + if (v1) 16 else 8, false)
        if (scale == 0L) 0L else num(at + if (v1) 20 else 12, v1) * 1000 / scale
    }

    // Creation time in ms since 1970 (MP4 counts seconds from 1904), or null when not set.
    fun created() = mvhd?.let { num(it, v1(it)) }?.takeIf { it > 0 }?.let { (it - 2082844800L) * 1000 }

    // The first track with a picture: tkhd ends with width and height as 16.16 fixed-point.
    fun size(): Pair<Int, Int> {
        var at = box("tkhd") ?: return 0 to 0
        while (true) {
            val end = at - 12 + b.getInt(at - 12)
            if (b.getInt(end - 8) != 0) return (b.getInt(end - 8) shr 16) to (b.getInt(end - 4) shr 16)
            at = box("tkhd", from = at) ?: return 0 to 0
        }
    }

    // The ISO 6709 place of the ©xyz box, as "+59.9311+030.3609/".
    fun location() = box("\u00a9xyz", false)?.let { at ->
        String(ByteArray(b.getShort(at).toInt()).also { b.get(at + 4, it) }, Charsets.ISO_8859_1)
    }
}
