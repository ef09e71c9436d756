package com.brilevan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Offers a newer build. progress is null until a download runs; while it runs the dialog shows
 * percent, speed and time left, and update is disabled. A required update has no "later".
 */
@Composable
fun UpdateDialog(
    update: AppUpdate,
    progress: DownloadProgress?,
    onLater: () -> Unit,
    onUpdate: () -> Unit
) {
    HuiJianAccountTheme {
        AlertDialog(
            onDismissRequest = onLater,
            title = { Text("发现新版本 ${update.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(update.notes)
                    if (update.required) Text("此版本为必要更新，更新后才能继续使用。")
                    progress?.let {
                        LinearProgressIndicator(progress = { it.percent / 100f }, modifier = Modifier.fillMaxWidth())
                        val speed = String.format(Locale.ROOT, "%.1f MB/s", it.bytesPerSecond / 1_048_576.0)
                        val left = it.remainingSeconds?.let { seconds -> " · 剩余${seconds}秒" }.orEmpty()
                        Text("已下载${it.percent}% · $speed$left")
                    }
                }
            },
            confirmButton = {
                Button(onClick = onUpdate, enabled = progress == null) {
                    Text(if (progress == null) "立即更新" else "下载中…")
                }
            },
            dismissButton = if (update.required) null else {
                { TextButton(onClick = onLater) { Text("稍后再说") } }
            },
        )
    }
}
