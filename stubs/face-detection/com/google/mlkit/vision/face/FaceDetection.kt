/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served): only the
 * members SceneDetector calls. The detecting is handed to OpenCV's frontal-face Haar cascade
 * (org.bytedeco:opencv); see FaceDetector.
 */
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
