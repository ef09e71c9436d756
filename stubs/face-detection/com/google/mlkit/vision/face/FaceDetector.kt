/*
 * Stand-in for ML Kit's FaceDetector: finds frontal faces in an InputImage's bitmap with OpenCV's
 * Haar cascade (org.bytedeco:opencv; the cascade file ships in its platform jar). The cascade has
 * one speed, so the performance mode changes nothing.
 */
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core.CV_8UC4
import org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGRA2GRAY
import org.bytedeco.opencv.global.opencv_imgproc.cvtColor
import org.bytedeco.opencv.global.opencv_imgproc.equalizeHist
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.RectVector
import org.bytedeco.opencv.opencv_core.Size
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    // Loaded at the first image, so a detector that sees none reads no cascade.
    private var classifier: CascadeClassifier? = null

    /**
     * The task is already complete when returned, while ML Kit's completes later, after detecting
     * in the background; a failure becomes a failed task in both.
     */
    fun process(image: InputImage): Task<List<Face>> =
        try {
            Tasks.forResult(detect(image))
        } catch (exception: Exception) {
            Tasks.forException(exception)
        }

    private fun detect(image: InputImage): List<Face> {
        // Only images built from a bitmap are read; ML Kit also takes media images and byte
        // buffers, which fail the task here.
        val bitmap = checkNotNull(image.bitmapInternal) { "only bitmap images are supported" }
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        // ARGB ints laid out little-endian are the bytes B, G, R, A.
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(pixels)
        val pointer = BytePointer(*bytes.array())
        val bgra = Mat(height, width, CV_8UC4, pointer)
        val gray = Mat()
        try {
            cvtColor(bgra, gray, COLOR_BGRA2GRAY)
            equalizeHist(gray, gray)
            val found = RectVector()
            val min = (options.minFaceSize * width).toInt().coerceAtLeast(1)
            val cascadeClassifier = classifier ?: CascadeClassifier(cascade.absolutePath).also { classifier = it }
            cascadeClassifier.detectMultiScale(gray, found, 1.1, 5, 0, Size(min, min), Size())
            return List(found.size().toInt()) { Face() }
        } finally {
            gray.close(); bgra.close(); pointer.close()
        }
    }

    override fun close() {
        classifier?.close()
    }

    private companion object {
        // CascadeClassifier reads a file, so the cascade is copied out of the platform jar once.
        val cascade: File by lazy {
            val path = "/org/bytedeco/opencv/${Loader.getPlatform()}/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
            File.createTempFile("haarcascade_frontalface", ".xml").apply {
                deleteOnExit()
                outputStream().use { output -> checkNotNull(Loader::class.java.getResourceAsStream(path)) { path }.copyTo(output) }
            }
        }
    }
}
