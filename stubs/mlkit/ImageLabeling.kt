// Stand-in for ML Kit image labeling, which no registry here serves and whose model would outgrow
// its callers: it names an image's main colours, each with its share of the pixels as confidence.
package com.google.mlkit.vision.label

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.util.concurrent.Executors

class ImageLabel(val text: String, val confidence: Float)

interface ImageLabeler {
    fun process(image: InputImage): Task<List<ImageLabel>>
}

object ImageLabeling {
    private val worker = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val hues = listOf("Red", "Orange", "Yellow", "Green", "Green", "Green",
        "Cyan", "Blue", "Blue", "Purple", "Pink", "Red")

    @JvmStatic
    fun getClient(options: ImageLabelerOptions) = object : ImageLabeler {
        // The task completes on a worker thread, as ML Kit's does.
        override fun process(image: InputImage) =
            Tasks.call(worker) { labels(image.bitmapInternal!!, options.confidenceThreshold) }
    }

    private fun labels(image: Bitmap, threshold: Float): List<ImageLabel> {
        val px = IntArray(image.width * image.height)
        image.getPixels(px, 0, image.width, 0, 0, image.width, image.height)
        val hsv = FloatArray(3)
        return px.asIterable().groupingBy { Color.colorToHSV(it, hsv); colourName(hsv) }.eachCount()
            .map { (name, n) -> ImageLabel(name, n.toFloat() / px.size) }
            .filter { it.confidence >= threshold }
    }

    private fun colourName(hsv: FloatArray) = when {
        hsv[2] < 0.2f -> "Black"
        hsv[1] < 0.15f -> if (hsv[2] > 0.85f) "White" else "Gray"
        else -> hues[((hsv[0] + 15) / 30).toInt() % 12]
    }
}
