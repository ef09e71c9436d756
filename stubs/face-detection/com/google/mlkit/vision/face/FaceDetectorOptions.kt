/*
 * Stand-in for ML Kit's FaceDetectorOptions: the options SceneDetector sets.
 */
package com.google.mlkit.vision.face

/**
 * Unlike ML Kit's builder, no landmark, contour, classification or tracking options.
 */
class FaceDetectorOptions private constructor(val performanceMode: Int, val minFaceSize: Float) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }

        /** The smallest face to find, as a share of the image's width. */
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(performanceMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}
