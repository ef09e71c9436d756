/*
 * Holds a titled URI to preview from a start time to an optional end.
 */
package com.brilevan.app

import android.net.Uri

data class PreviewRequest(
    val uri: Uri,
    val title: String,
    val startMs: Long = 0L,
    val endMs: Long? = null
)
