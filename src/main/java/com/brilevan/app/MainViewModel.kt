/*
 * Manages a video-editing session: it collects source videos, splits each into scenes, drops
 * scenes flagged as containing a face, and asks EditPlanner for a batch of clip plans. The
 * expected order is addUris, then analyseAndPlan, then optional clip edits, then export, and every
 * state change is published through StateFlows. Adding or removing a source clears all plan state,
 * because existing plans no longer match the sources. Scene hashes from each exported plan are
 * stored in preferences and passed to later planning runs.
 */
package com.brilevan.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _sources = MutableStateFlow<List<SourceVideo>>(emptyList())
    val sources: StateFlow<List<SourceVideo>> = _sources.asStateFlow()
    private val _clips = MutableStateFlow<List<Clip>>(emptyList())
    val clips: StateFlow<List<Clip>> = _clips.asStateFlow()
    private val _estimatedBatchCount = MutableStateFlow(0)
    val estimatedBatchCount: StateFlow<Int> = _estimatedBatchCount.asStateFlow()
    private val _faceFilteredCount = MutableStateFlow(0)
    val faceFilteredCount: StateFlow<Int> = _faceFilteredCount.asStateFlow()
    /**
     * Holds every plan from the last planning run. Only index 0 is copied into _clips for editing,
     * and export reuses the rest unchanged, so clip edits affect only the first plan.
     */
    private var batchPlans: List<List<Clip>> = emptyList()
    private val _workState = MutableStateFlow<WorkState>(WorkState.Idle)
    val workState: StateFlow<WorkState> = _workState.asStateFlow()

    private val detector = SceneDetector(application)
    private val exporter = VideoExporter(application)
    private val preferences: SharedPreferences = application.getSharedPreferences("creative_planner", Context.MODE_PRIVATE)
    // Per-install random value, generated once and persisted, mixed into every plan seed
    private val creativeSignature = preferences.getInt("signature", 0).takeIf { it != 0 } ?: Random.nextInt().also { preferences.edit().putInt("signature", it).apply() }
    /**
     * Keeps insertion order so the first element is always the least recently used hash. Entries
     * that are not valid Long text are skipped.
     */
    private val recentHashes = linkedSetOf<Long>().apply {
        preferences.getString("recent_hashes", "")?.split(',')?.forEach { value -> value.toLongOrNull()?.let(::add) }
    }
    private var progressJob: Job? = null

    /**
     * URIs already in the list are skipped. For each new URI the code takes persistable read
     * permission and then reads media info; if either step throws, that URI is dropped silently.
     */
    fun addUris(uris: List<Uri>) {
        val context = getApplication<Application>()
        viewModelScope.launch {
            val existing = _sources.value.map { it.uri }.toSet()
            val added = withContext(Dispatchers.IO) {
                uris.filter { it !in existing }.mapNotNull { uri ->
                    runCatching {
                        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        MediaInfo.read(context.contentResolver, uri)
                    }.getOrNull()
                }
            }
            _sources.value = _sources.value + added
            _clips.value = emptyList()
            batchPlans = emptyList()
            _estimatedBatchCount.value = 0
            _faceFilteredCount.value = 0
            _workState.value = WorkState.Idle
        }
    }

    fun remove(uri: Uri) {
        _sources.value = _sources.value.filterNot { it.uri == uri }
        _clips.value = emptyList()
        batchPlans = emptyList()
        _estimatedBatchCount.value = 0
        _faceFilteredCount.value = 0
    }

    /**
     * Runs the detector on each source on the IO dispatcher, one at a time, and reports the index
     * of each source as progress.
     */
    fun analyseAndPlan(targetSeconds: Int, pace: EditPace) {
        val source = _sources.value
        if (source.isEmpty()) return
        viewModelScope.launch {
            var removedFaces = 0
            val analysed = source.mapIndexed { index, item ->
                _workState.value = WorkState.Analysing(index, source.size)
                val detected = withContext(Dispatchers.IO) {
                    runCatching { detector.detect(item) }.getOrElse {
                        // If detection throws, the whole video becomes a single scene from 0 until
                        // durationMs, so one failing file still gives material to plan from.
                        listOf(DetectedScene((0L until item.durationMs), 0L, 0.35f))
                    }
                }
                removedFaces += detected.count { it.containsFace }
                item.copy(scenes = detected.filterNot { it.containsFace })
            }
            // Sources added or removed while analysis ran stay as the user left them.
            _sources.value = _sources.value.map { current -> analysed.find { it.uri == current.uri } ?: current }
            _faceFilteredCount.value = removedFaces
            // This branch runs only when every analysed source has lost all its scenes, for
            // example because each scene contained a face.
            if (analysed.all { it.scenes.isEmpty() }) {
                _clips.value = emptyList()
                batchPlans = emptyList()
                _estimatedBatchCount.value = 0
                _workState.value = WorkState.Failed("未找到不含真人脸的可用镜头，请更换素材后重试")
                return@launch
            }
            // The seed mixes the clock with the per-install signature, so repeated runs on the
            // same sources can give different plans.
            batchPlans = EditPlanner.buildBatch(
                _sources.value.filter { it.scenes.isNotEmpty() },
                targetSeconds * 1_000L,
                pace,
                (System.nanoTime().toInt() xor creativeSignature),
                recentHashes
            )
            // If the planner returns no plans, this leaves an empty clip list.
            _clips.value = batchPlans.firstOrNull().orEmpty()
            _estimatedBatchCount.value = batchPlans.size
            _workState.value = WorkState.Idle
        }
    }

    /**
     * Removing a hash and then adding it again moves it to the end of the set. Trimming from the
     * front keeps the 160 most recent hashes; with 161 entries, the oldest one is dropped. Zero
     * hashes are never stored.
     */
    private fun rememberPlan(plan: List<Clip>) {
        plan.map { it.sceneHash }.filter { it != 0L }.forEach { hash ->
            recentHashes.remove(hash)
            recentHashes.add(hash)
        }
        while (recentHashes.size > 160) recentHashes.remove(recentHashes.first())
        preferences.edit().putString("recent_hashes", recentHashes.joinToString(",")).apply()
    }

    /**
     * Removes the clip and then inserts it at the target index. For [A,B,C] with index 1 and delta
     * +1, removing B gives [A,C], and inserting at 2 gives [A,C,B]. If either index is out of
     * range, nothing changes.
     */
    fun moveClip(index: Int, delta: Int) {
        val copy = _clips.value.toMutableList()
        val target = index + delta
        if (index !in copy.indices || target !in copy.indices) return
        val movedItem = copy.removeAt(index)
        copy.add(target, movedItem)
        _clips.value = copy
    }

    fun removeClip(index: Int) {
        _clips.value = _clips.value.filterIndexed { itemIndex, _ -> itemIndex != index }
    }

    fun export(
        audioSource: SourceVideo?,
        requestedCount: Int,
        options: RenderOptions,
        onFinished: (Int) -> Unit = {}
    ) {
        if (_clips.value.isEmpty()) return
        // The edited clips always come first, followed by up to requestedCount-1 more plans. With
        // requestedCount 3 and five plans, the clips are followed by plans 1 and 2; a
        // requestedCount of 0 or 1 exports only the clips.
        val plans = buildList {
            add(_clips.value)
            addAll(batchPlans.drop(1).take((requestedCount - 1).coerceAtLeast(0)))
        }
        if (plans.isEmpty()) return
        val results = mutableListOf<String>()
        // Each export starts only from the previous one's completion callback, so plans render one
        // at a time and in order, and each finished plan is recorded before the next one starts.
        fun exportPlan(index: Int) {
            _workState.value = WorkState.Exporting(index + 1, plans.size, 0)
            exporter.export(plans[index], audioSource, options, object : VideoExporter.Listener {
                override fun onCompleted(file: File) {
                    results += file.absolutePath
                    rememberPlan(plans[index])
                    if (index + 1 < plans.size) exportPlan(index + 1) else {
                        progressJob?.cancel(); _workState.value = WorkState.Done(results.toList()); onFinished(results.size)
                    }
                }
                // An error ends the chain, so later plans are never attempted. onFinished receives
                // only the number of successful exports.
                override fun onError(message: String) {
                    progressJob?.cancel(); _workState.value = WorkState.Failed("第${index + 1}条导出失败：$message；已完成${results.size}条"); onFinished(results.size)
                }
            })
        }
        exportPlan(0)
        // Polls the exporter's progress until the export chain cancels this job
        progressJob = viewModelScope.launch {
            while (true) {
                delay(350)
                val value = exporter.progress()
                // A null progress value is ignored. Updates apply only while the state is
                // Exporting, so a Done or Failed state is never overwritten.
                if (value != null) _workState.value.let { current -> if (current is WorkState.Exporting) _workState.value = current.copy(progress = value) }
            }
        }
    }

    /**
     * Stops any export still running, because its listener would otherwise keep updating this
     * cleared model.
     */
    override fun onCleared() {
        exporter.cancel()
        super.onCleared()
    }
}
