/*
 * Download state: percent done, bytes per second, and nullable remaining seconds.
 */
package com.brilevan.app

data class DownloadProgress(
    val percent: Int,
    val bytesPerSecond: Long,
    val remainingSeconds: Long?,
)
