/*
 * Marks a span of one source Uri; durationMs is endMs minus startMs, e.g. 1000 to 4500 gives 3500.
 */
package com.brilevan.app

import android.net.Uri

data class Clip(
    val sourceIndex: Int,
    val uri: Uri,
    val sourceName: String,
    val startMs: Long,
    val endMs: Long,
    val sceneHash: Long = 0L,
) {
    val durationMs: Long get() = endMs - startMs
}
