/*
 * Splits a video into scenes by sampling small frames at a fixed interval and marking a cut where
 * the luma histogram or a 64-bit difference hash changes sharply. Each resulting time range is
 * then described by its middle frame's hash and quality score, and by whether face detection finds
 * a face in any of up to three frames inside it. One retriever and one face detector are created
 * per detect call, shared with the helpers, and released when it returns or throws.
 */
package com.brilevan.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.math.abs
import kotlin.math.sqrt

class SceneDetector(private val context: Context) {
    /**
     * Returns an empty list for a non-positive duration; otherwise the scenes cover 0 until
     * durationMs without gaps, e.g. 1000 ms sampled every 250 ms looks at 0, 250, 500 and 750.
     */
    fun detect(video: SourceVideo, sampleMs: Long = 250): List<DetectedScene> {
        if (video.durationMs <= 0L) return emptyList()
        val retriever = MediaMetadataRetriever()
        val faceDetector = FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setMinFaceSize(0.08f).build())
        try {
            retriever.setDataSource(context, video.uri)
            val cuts = mutableListOf(0L)
            // Holds the last decoded frame's data; a frame that fails to decode is skipped, and
            // the next frame is compared with the older one.
            var previous: IntArray? = null
            var previousHash: Long? = null
            var time = 0L
            while (time < video.durationMs) {
                frameAt(retriever, time, 96, 54)?.let { frame ->
                    val histogram = histogram(frame)
                    // The first frame has nothing to compare with, so both deltas are zero and it
                    // adds no cut.
                    val histogramDelta = previous?.let { histogramDistance(it, histogram) } ?: 0f
                    val hash = differenceHash(frame)
                    val structureDelta = previousHash?.let { java.lang.Long.bitCount(it xor hash) } ?: 0
                    // A strong histogram change alone makes a cut; a moderate one also needs at
                    // least 20 of the 64 hash bits to differ.
                    if (histogramDelta > 0.30f || (histogramDelta > 0.13f && structureDelta >= 20)) {
                        // A cut closer than 450 ms to the previous one is dropped, not deferred.
                        if (time - cuts.last() >= 450) cuts += time
                    }
                    previous = histogram
                    previousHash = hash
                    frame.recycle()
                }
                time += sampleMs
            }
            // A final scene shorter than 400 ms is merged into the one before it, e.g. duration
            // 1000 with cuts 0 and 700 leaves the single range 0 until 1000. The cut at 0 is never
            // removed.
            if (video.durationMs - cuts.last() < 400 && cuts.size > 1) cuts.removeLast()
            // Consecutive cuts become half-open ranges, and the last cut runs to the end. The
            // probe frame is at the midpoint, e.g. 0 until 500 has last 499 and uses 249. If that
            // frame can't be read, the scene gets a zero hash and a fixed 0.35 score.
            return (cuts.zipWithNext().map { it.first until it.second } + listOf(cuts.last() until video.durationMs)).map { range ->
                frameAt(retriever, range.first + (range.last - range.first) / 2, 96, 54)?.let { frame ->
                    DetectedScene(
                        range = range,
                        perceptualHash = differenceHash(frame),
                        qualityScore = quality(frame),
                        containsFace = sceneContainsFace(retriever, range, faceDetector)
                    ).also { frame.recycle() }
                }
                    ?: DetectedScene(range, perceptualHash = 0L, qualityScore = 0.35f)
            }
        } finally {
            // Runs on success and on any exception, so the detector and the native retriever are
            // freed either way.
            faceDetector.close()
            retriever.release()
        }
    }

    private fun sceneContainsFace(retriever: MediaMetadataRetriever, range: LongRange, detector: FaceDetector): Boolean {
        // Adds 1 because range.last is inclusive; e.g. 0 until 2 gives duration 2 and samples 0,
        // 1, 1, which distinct reduces to two frames.
        val duration = (range.last - range.first + 1).coerceAtLeast(1)
        val samples = listOf(
            range.first + duration / 4,
            range.first + duration / 2,
            range.first + duration * 3 / 4
        ).distinct()
        for (time in samples) {
            // Uses larger frames than the 96x54 ones used for cuts, so small faces can still reach
            // the detector's minimum size.
            val frame = frameAt(retriever, time, 480, 360) ?: continue
            try {
                // Blocks the calling thread until detection ends; the first frame with a face
                // returns true without checking the rest.
                val faces = Tasks.await(detector.process(InputImage.fromBitmap(frame, 0)))
                if (faces.isNotEmpty()) return true
            } catch (_: Exception) {
                // A failed detection counts as no face in this frame.
            } finally {
                frame.recycle()
            }
        }
        return false
    }

    private fun frameAt(retriever: MediaMetadataRetriever, timeMs: Long, width: Int, height: Int): Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Converts milliseconds to the retriever's microseconds. OPTION_CLOSEST asks for the
            // exact frame rather than the nearest sync frame, and either branch may yield null.
            retriever.getScaledFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST, width, height)
        } else {
            retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)?.let {
                // The original is recycled only when scaling produced a new bitmap.
                Bitmap.createScaledBitmap(it, width, height, true).also { scaled -> if (scaled != it) it.recycle() }
            }
        }

    private fun differenceHash(bitmap: Bitmap): Long {
        // Nine columns give eight left-right comparisons per row, so eight rows fill the 64 bits;
        // bit y*8+x is set when the left pixel is brighter.
        val small = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        var hash = 0L
        var bit = 0
        for (y in 0 until 8) for (x in 0 until 8) {
            if (luma(small.getPixel(x, y)) > luma(small.getPixel(x + 1, y))) hash = hash or (1L shl bit)
            bit++
        }
        if (small != bitmap) small.recycle()
        return hash
    }

    /**
     * Scores 0 to 1: exposure peaks at mean luma 128, detail is the mean neighbour difference over
     * 24, and tone is the standard deviation over 64, each clamped. For example, mean 64,
     * difference 12 and deviation 32 give 0.5 each and a score of 0.5.
     */
    private fun quality(bitmap: Bitmap): Float {
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val values = IntArray(pixels.size) { luma(pixels[it]) }
        val mean = values.average()
        val contrast = sqrt(values.fold(0.0) { sum, value -> sum + (value - mean) * (value - mean) } / values.size)
        var edges = 0L
        var comparisons = 0
        for (y in 1 until bitmap.height) for (x in 1 until bitmap.width) {
            val index = y * bitmap.width + x
            edges += abs(values[index] - values[index - 1]) + abs(values[index] - values[index - bitmap.width])
            comparisons += 2
        }
        val exposure = (1.0 - abs(mean - 128.0) / 128.0).coerceIn(0.0, 1.0)
        val detail = (edges.toDouble() / comparisons / 24.0).coerceIn(0.0, 1.0)
        val tone = (contrast / 64.0).coerceIn(0.0, 1.0)
        return (0.25 * exposure + 0.50 * detail + 0.25 * tone).toFloat()
    }

    /**
     * The integer weights sum to 100, so the result stays within 0 to 255.
     */
    private fun luma(pixel: Int): Int =
        ((pixel shr 16 and 0xff) * 30 + (pixel shr 8 and 0xff) * 59 + (pixel and 0xff) * 11) / 100

    private fun histogram(bitmap: Bitmap): IntArray {
        // Sixteen bins of 16 luma levels each; luma 255 lands in bin 15.
        val bins = IntArray(16)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Counts only every third pixel; histogramDistance normalizes the counts, so the reduced
        // total doesn't skew comparisons.
        for (i in pixels.indices step 3) bins[luma(pixels[i]) / 16]++
        return bins
    }

    private fun histogramDistance(a: IntArray, b: IntArray): Float {
        val sumA = a.sum().coerceAtLeast(1)
        val sumB = b.sum().coerceAtLeast(1)
        // Half the summed difference of the bin fractions is 0 for identical distributions and 1
        // for disjoint ones, e.g. everything in bin 0 versus everything in bin 15. Sums are
        // floored at 1 to avoid dividing by zero.
        return (a.indices.sumOf { abs(a[it].toDouble() / sumA - b[it].toDouble() / sumB) } / 2.0).toFloat()
    }
}
