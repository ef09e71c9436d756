/*
 * Bundles a scale, filter and decoration for rendering, defaulting to scale 1 with none applied.
 */
package com.brilevan.app

data class RenderOptions(
    val scale: Float = 1f,
    val filter: VideoFilter = VideoFilter.NONE,
    val decoration: VideoDecoration = VideoDecoration.NONE
)
