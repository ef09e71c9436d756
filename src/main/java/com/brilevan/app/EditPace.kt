/*
 * Defines three editing paces, each with a label and a clip-length range in milliseconds.
 */
package com.brilevan.app

enum class EditPace(val label: String, val minClipMs: Long, val maxClipMs: Long) {
    FAST("快节奏", 1_200, 2_400), BALANCED("均衡", 1_800, 3_800), RELAXED("舒缓", 3_000, 5_500)
}
