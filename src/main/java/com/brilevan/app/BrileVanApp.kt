package com.brilevan.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The main screen: account and card codes, sources, planning and export. onExport gets the audio
 * source (null keeps each clip's own sound), the number of edits and the render options.
 * onDismissActivation closes the card prompt that activationRequired raises.
 */
@Composable
fun BrileVanApp(
    viewModel: MainViewModel,
    account: AccountInfo,
    busy: Boolean,
    activationRequired: Boolean,
    onShare: (List<String>) -> Unit,
    onActivate: (String) -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onExport: (SourceVideo?, Int, RenderOptions) -> Unit,
    onDismissActivation: () -> Unit,
) {
    val sources by viewModel.sources.collectAsState()
    val clips by viewModel.clips.collectAsState()
    val batchCount by viewModel.estimatedBatchCount.collectAsState()
    val faceFiltered by viewModel.faceFilteredCount.collectAsState()
    val work by viewModel.workState.collectAsState()
    val working = work is WorkState.Analysing || work is WorkState.Exporting
    var code by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<PreviewRequest?>(null) }
    // Seeded again from the advisor whenever the list of sources changes.
    var targetSeconds by remember(sources.map { it.uri }) {
        mutableStateOf(DurationAdvisor.recommendSeconds(sources.map { it.durationMs }))
    }
    var pace by remember { mutableStateOf(EditPace.BALANCED) }
    var audioUri by remember { mutableStateOf<Uri?>(null) }
    var count by remember { mutableStateOf(1) }
    var filter by remember { mutableStateOf(VideoFilter.NONE) }
    var decoration by remember { mutableStateOf(VideoDecoration.NONE) }
    var scale by remember { mutableStateOf(1f) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.addUris(uris)
    }

    HuiJianAccountTheme {
        Column(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF090D20), Color(0xFF141936), Color(0xFF080B18))))
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("汇剪", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
            Section {
                Text("${account.username} · 剩余${account.totalRemaining}次（试用${account.trialRemaining}，卡密${account.credits}）")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefresh, enabled = !busy) { Text("刷新") }
                    OutlinedButton(onClick = onLogout) { Text("退出登录") }
                }
                CardCodeInput(code, { code = it }, busy) { onActivate(code.trim()) }
            }

            Section {
                Text("素材", fontWeight = FontWeight.Bold)
                Button(onClick = { picker.launch(arrayOf("video/*")) }, enabled = !working) { Text("添加视频") }
                sources.forEach { source ->
                    Text("${source.name} · ${formatTime(source.durationMs)}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { preview = PreviewRequest(source.uri, source.name) }) { Text("预览") }
                        TextButton(onClick = { viewModel.remove(source.uri) }, enabled = !working) { Text("移除") }
                    }
                }
            }

            Section {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("目标时长 ${targetSeconds}秒")
                    OutlinedButton(onClick = { targetSeconds = (targetSeconds - 5).coerceAtLeast(5) }) { Text("-5秒") }
                    OutlinedButton(onClick = { targetSeconds += 5 }) { Text("+5秒") }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EditPace.entries.forEach {
                        FilterChip(selected = pace == it, onClick = { pace = it }, label = { Text(it.label) })
                    }
                }
                Button(
                    onClick = { viewModel.analyseAndPlan(targetSeconds, pace) },
                    enabled = sources.isNotEmpty() && !working,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("分析素材并生成方案") }
                when (val state = work) {
                    is WorkState.Analysing -> {
                        Text("正在分析第${state.done + 1}/${state.total}个素材…")
                        LinearProgressIndicator(progress = { state.done / state.total.toFloat() }, modifier = Modifier.fillMaxWidth())
                    }
                    is WorkState.Exporting -> {
                        Text("正在导出第${state.current}/${state.total}条 · ${state.progress}%")
                        LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                    is WorkState.Done -> {
                        Text("已导出${state.paths.size}条成片", color = MaterialTheme.colorScheme.secondary)
                        Button(onClick = { onShare(state.paths) }) { Text("分享成片") }
                    }
                    is WorkState.Failed -> Text(state.message, color = Color(0xFFFF6B81))
                    WorkState.Idle -> Unit
                }
                if (faceFiltered > 0) Text("已过滤${faceFiltered}个含真人脸的镜头", color = Color(0xFF9DA7C7))
            }

            if (clips.isNotEmpty()) {
                Section {
                    Text("方案：${clips.size}个镜头 · 可生成${batchCount}条不同成片", fontWeight = FontWeight.Bold)
                    clips.forEachIndexed { index, clip ->
                        val title = "${clip.sourceName} ${formatTime(clip.startMs)}–${formatTime(clip.endMs)}"
                        Text("${index + 1}. $title")
                        Row {
                            TextButton(onClick = { preview = PreviewRequest(clip.uri, title, clip.startMs, clip.endMs) }) { Text("预览") }
                            TextButton(onClick = { viewModel.moveClip(index, -1) }, enabled = !working) { Text("上移") }
                            TextButton(onClick = { viewModel.moveClip(index, 1) }, enabled = !working) { Text("下移") }
                            TextButton(onClick = { viewModel.removeClip(index) }, enabled = !working) { Text("删除") }
                        }
                    }
                }

                Section {
                    Text("导出设置", fontWeight = FontWeight.Bold)
                    Text("背景音乐")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = audioUri == null, onClick = { audioUri = null }, label = { Text("保留原声") })
                        sources.forEach { source ->
                            FilterChip(selected = audioUri == source.uri, onClick = { audioUri = source.uri }, label = { Text(source.name) })
                        }
                    }
                    // A new plan may hold fewer edits than were chosen before.
                    val maxCount = batchCount.coerceAtLeast(1)
                    val chosenCount = count.coerceAtMost(maxCount)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("导出${chosenCount}条")
                        OutlinedButton(onClick = { count = (chosenCount - 1).coerceAtLeast(1) }) { Text("-1") }
                        OutlinedButton(onClick = { count = (chosenCount + 1).coerceAtMost(maxCount) }) { Text("+1") }
                    }
                    Text("滤镜")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VideoFilter.entries.forEach {
                            FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it.label) })
                        }
                    }
                    Text("特效")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        VideoDecoration.entries.forEach {
                            FilterChip(selected = decoration == it, onClick = { decoration = it }, label = { Text(it.label) })
                        }
                    }
                    Text("画面尺寸")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(1f, 0.75f, 0.5f).forEach {
                            FilterChip(selected = scale == it, onClick = { scale = it }, label = { Text("${(it * 100).toInt()}%") })
                        }
                    }
                    Button(
                        onClick = {
                            // A source removed since it was chosen leaves each clip its own sound.
                            val audioSource = sources.firstOrNull { it.uri == audioUri }
                            onExport(audioSource, chosenCount, RenderOptions(scale, filter, decoration))
                        },
                        enabled = !busy && !working,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("开始导出") }
                }
            }
        }

        if (activationRequired) {
            AlertDialog(
                onDismissRequest = onDismissActivation,
                title = { Text("导出次数不足") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("请激活卡密：${account.price}元/张，可增加${account.cardUses}次。")
                        CardCodeInput(code, { code = it }, busy) { onActivate(code.trim()) }
                    }
                },
                confirmButton = {},
                dismissButton = { TextButton(onClick = onDismissActivation) { Text("取消") } },
            )
        }
        preview?.let { VideoPreviewDialog(it) { preview = null } }
    }
}

@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFF171C33)),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun CardCodeInput(code: String, onCodeChange: (String) -> Unit, busy: Boolean, onActivate: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = { Text("卡密") },
            modifier = Modifier.weight(1f),
            enabled = !busy,
            singleLine = true
        )
        Button(onClick = onActivate, enabled = !busy) { Text("激活") }
    }
}

/** m:ss.t, e.g. 65300 ms is 1:05.3. */
private fun formatTime(ms: Long): String =
    String.format(Locale.ROOT, "%d:%02d.%d", ms / 60_000, ms / 1_000 % 60, ms / 100 % 10)
