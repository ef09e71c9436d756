package com.brilevan.app

/** A detected scene's time range with its perceptual hash and quality score. */
data class DetectedScene(
    val range: LongRange,
    val perceptualHash: Long,
    val qualityScore: Float,
    val containsFace: Boolean = false,
)
