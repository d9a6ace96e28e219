package pro.emptyprojects.globetrip

import android.graphics.Bitmap
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moteur « analyse profonde » : une passe lente en arrière-plan qui lit
 * chaque média *sans rien envoyer sur le réseau* — tout reste sur l'appareil.
 *
 * Pour chaque élément :
 *  - qualité d'image : netteté (variance du Laplacien) et exposition
 *    moyenne d'une vignette ;
 *  - empreinte perceptuelle (dHash 64 bits) pour repérer les quasi-doublons ;
 *  - altitude EXIF (sauf vidéos) ;
 *  - étiquettes de scène via ML Kit (on-device).
 *
 * Sortie : files/deep.json, id → [netteté, luminosité, dhash, altitude|null,
 * labels|null]. Le fichier est réécrit après chaque lot.
 */
class Deep(
    private val act: MainActivity,
    private val uriOf: (String) -> Uri,
) {
    val file = File(act.filesDir, "deep.json")

    private val labeler: ImageLabeler by lazy {
        ImageLabeling.getClient(ImageLabelerOptions.Builder().setConfidenceThreshold(0.6f).build())
    }

    @Volatile private var running = false

    /** ids : les éléments à lire ;
     *  labels : demander aussi les étiquettes ML Kit ; canLocate : accès à la localisation des médias accordé. */
    fun start(ids: List<String>, labels: Boolean, canLocate: Boolean) {
        if (running) return
        running = true
        thread(name = "deep", priority = Thread.MIN_PRIORITY) {
            try {
                run(ids, labels, canLocate)
                act.js("window.gtDeepDone && gtDeepDone()")
            } catch (e: Exception) {
                act.js("window.gtDeepDone && gtDeepDone(" + JSONObject.quote(e.message ?: e.toString()) + ")")
            } finally {
                running = false
            }
        }
    }

    private fun run(ids: List<String>, labels: Boolean, canLocate: Boolean) {
        val out = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
        // saute déjà-lus (avec étiquettes si demandées)
        val todo = ids.distinct().filter { id ->
            val e = out.optJSONArray(id) ?: return@filter true
            // An entry saved without labels is read again when labels are requested.
            labels && e.isNull(4)
        }
        if (todo.isEmpty()) return
        val total = todo.size
        val n = AtomicInteger(0)
        // 3 lecteurs en parallèle, en priorité d'arrière-plan
        val pool = Executors.newFixedThreadPool(3) { r ->
            Thread { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); r.run() }
        }
        try {
            for (chunk in todo.chunked(300)) {
                val done = pool.invokeAll(chunk.map { id ->
                    Callable {
                        val r = runCatching { analyze(id, labels, canLocate) }.getOrNull()
                        val k = n.incrementAndGet()
                        // Progress is sent every 20 items, so the last count may never be
                        // reported. gtDeepDone marks the end.
                        if (k % 20 == 0) act.js("window.gtDeepProgress && gtDeepProgress($k, $total)")
                        id to r
                    }
                })
                // A null result from a failed item is not stored, so that item is tried again on
                // the next start.
                synchronized(out) { for (f in done) f.get().let { (id, r) -> if (r != null) out.put(id, r) } }
                // The file is rewritten after each chunk of 300, so an interruption loses at most
                // one chunk.
                file.writeText(out.toString())
            }
        } finally { pool.shutdownNow() }
    }

    private fun analyze(id: String, labels: Boolean, canLocate: Boolean): JSONArray {
        val uri = uriOf(id)
        // Pixels are read with getPixels further down, which a HARDWARE bitmap does not allow, so
        // such a thumbnail is copied to ARGB_8888 first.
        val bmp = act.contentResolver.loadThumbnail(uri, Size(256, 256), null)
            .let { if (it.config == Bitmap.Config.HARDWARE) it.copy(Bitmap.Config.ARGB_8888, false) else it }
        val (sharp, bright) = quality(bmp)
        val hash = dHash(bmp)
        val names = if (!labels) null else runCatching {
            Tasks.await(labeler.process(InputImage.fromBitmap(bmp, 0)))
                .sortedByDescending { it.confidence }.take(6).map { it.text }
        }.getOrNull()
        bmp.recycle()
        val alt = if (id.startsWith("v")) null else runCatching {
            // setRequireOriginal needs media-location access. Without it the plain uri is used,
            // and its EXIF location may come back redacted.
            val geoUri = if (canLocate) MediaStore.setRequireOriginal(uri) else uri
            act.contentResolver.openInputStream(geoUri)?.use { s ->
                ExifInterface(s).getAltitude(Double.NaN).takeUnless { it.isNaN() }?.roundToInt()
            }
        }.getOrNull()
        return JSONArray()
            .put(sharp).put(bright).put(hash)
            .put(alt ?: JSONObject.NULL)
            .put(names?.let { JSONArray(it) } ?: JSONObject.NULL)
    }

    /** Netteté = variance du noyau Laplacien sur une vignette de 128 px de large :
     *  plus bas pour une image floue. Luminosité = intensité moyenne
     *  (pour repérer sous/surexposés). */
    private fun quality(src: Bitmap): Pair<Int, Int> {
        val w = 128
        // Keeps the aspect ratio at width 128, clamped to 32..256. A 256×192 thumbnail gives h =
        // 96.
        val h = (src.height * w.toFloat() / src.width).roundToInt().coerceIn(32, 256)
        val g = gray(src, w, h)
        var sum = 0.0
        for (v in g) sum += v
        var lsum = 0.0; var lsq = 0.0; var cnt = 0
        // Border pixels are skipped because the kernel needs all four neighbours.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val l = 4 * g[i] - g[i - 1] - g[i + 1] - g[i - w] - g[i + w]
            lsum += l; lsq += l * l; cnt++
        }
        val mean = lsum / cnt
        // Variance is E[l²] − mean².
        return (lsq / cnt - mean * mean).roundToInt() to (sum / g.size).roundToInt()
    }

    /** Empreinte dHash 64 bits (16 hex) : gris 9×8→comparaisons
     *  voisines. Deux photos quasi-identiques donnent des hex proches
     *  (distance de Hamming faible). */
    private fun dHash(src: Bitmap): String {
        val g = gray(src, 9, 8)
        var bits = 0L
        for (y in 0 until 8) for (x in 0 until 8)
            // The 9 columns give 8 neighbour comparisons per row, and 8 rows give 64 bits, with
            // the first comparison as the top bit.
            bits = (bits shl 1) or if (g[y * 9 + x] > g[y * 9 + x + 1]) 1L else 0L
        return "%016x".format(bits)
    }

    private fun gray(src: Bitmap, w: Int, h: Int): DoubleArray {
        val s = Bitmap.createScaledBitmap(src, w, h, true)
        val px = IntArray(w * h)
        s.getPixels(px, 0, w, 0, 0, w, h)
        // createScaledBitmap can return src itself when the size already matches, and recycling it
        // would break the caller's later use.
        if (s !== src) s.recycle()
        return DoubleArray(px.size) { i ->
            val c = px[i]
            // Luma with 0.299/0.587/0.114 weights, from 0 to 255.
            0.299 * (c shr 16 and 0xff) + 0.587 * (c shr 8 and 0xff) + 0.114 * (c and 0xff)
        }
    }
}
