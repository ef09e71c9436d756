/*
 * Shows a modal dialog that plays a clipped segment of a video described by a PreviewRequest, with
 * a title above it and a close button below it. An ExoPlayer is built and prepared once per
 * request and handed to an embedded PlayerView. It is released when the dialog leaves composition
 * or the request changes.
 */
package com.brilevan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun VideoPreviewDialog(request: PreviewRequest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on request, so a new request builds a fresh player; the old player is released by the
    // effect below, whose key changes with it.
    val player = remember(request) {
        ExoPlayer.Builder(context).build().apply {
            val clip = MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(request.startMs)
                .apply { request.endMs?.let(::setEndPositionMs) }
                .build()

            setMediaItem(
                MediaItem.Builder()
                    .setUri(request.uri)
                    .setClippingConfiguration(clip)
                    .build()
            )

            prepare()
            // Starts playback as soon as preparation finishes, with no tap needed.
            playWhenReady = true
        }
    }

    // Without this release the player would keep its decoder and resources after the dialog
    // closes.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
            Column {
                Text(
                    text = request.title,
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(460.dp),
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            this.player = player
                            useController = true
                        }
                    },
                    update = { view -> view.player = player },
                )
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("Đóng")
                }
            }
        }
    }
}
