/*
 * Describes a chosen video by URI, name, duration and any detected scenes.
 */
package com.brilevan.app

import android.net.Uri

data class SourceVideo(val uri: Uri, val name: String, val durationMs: Long, val scenes: List<DetectedScene> = emptyList())
