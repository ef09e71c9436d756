/*
 * Reads a content URI's display name and duration into a SourceVideo. It falls back to a fixed
 * name when the query yields none, and to 0 ms when the duration metadata is missing or
 * unparsable.
 */
package com.brilevan.app

import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

object MediaInfo {
    fun read(resolver: ContentResolver, uri: Uri): SourceVideo {
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
            } ?: "未命名视频"
        val retriever = MediaMetadataRetriever()
        try {
            resolver.openAssetFileDescriptor(uri, "r")!!.use { retriever.setDataSource(it.fileDescriptor) }
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            return SourceVideo(uri, name, duration)
        } finally {
            // The retriever is released even when opening or reading the descriptor throws.
            retriever.release()
        }
    }
}
