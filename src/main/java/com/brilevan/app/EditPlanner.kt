/*
 * Builds edits, which are lists of clips cut from source videos up to a target length, either one
 * at a time or as a batch of distinct variants. build ranks each source's scenes, then takes the
 * top remaining scene from each source in round-robin order, skipping near-duplicate hashes.
 * buildBatch repeats build with spaced seeds and passes the hashes of accepted edits to later
 * calls as exclusions.
 */
package com.brilevan.app

import java.util.SplittableRandom
import kotlin.random.Random

object EditPlanner {
    fun build(
        sources: List<SourceVideo>,
        targetMs: Long,
        pace: EditPace,
        seed: Int = Random.nextInt(),
        recentlyUsedHashes: Set<Long> = emptySet(),
        excludedHashes: Set<Long> = emptySet()
    ): List<Clip> {
        if (sources.isEmpty()) return emptyList()
        val random = Random(seed)
        // Pool order blends 68% quality with up to 32% seeded noise, minus 0.42 for a recently
        // used hash; scenes shorter than 450 ms are dropped.
        val pools = sources.mapIndexed { sourceIndex, source ->
            // Scenes without a hash get a synthetic one, mixed from the source index and the scene range so
            // that distinct scenes lie far apart in bits.
            source.scenes.ifEmpty { listOf(DetectedScene(0L until source.durationMs, 0L, 0.5f)) }
                .map { scene -> if (scene.perceptualHash == 0L) scene.copy(perceptualHash = SplittableRandom(((sourceIndex + 1L) shl 48) xor scene.range.first xor scene.range.last).nextLong()) else scene }
                .filter { it.range.last - it.range.first + 1L >= 450L }
                .filter { candidate -> excludedHashes.none { candidate.perceptualHash != 0L && similar(it, candidate.perceptualHash) } }
                .map { candidate -> val penalty = if (candidate.perceptualHash != 0L && recentlyUsedHashes.contains(candidate.perceptualHash)) .42f else 0f; candidate to (candidate.qualityScore * .68f + random.nextFloat() * .32f - penalty) }
                .sortedByDescending { it.second }.map { it.first }.toMutableList()
        }
        val result = mutableListOf<Clip>(); val usedHashes = mutableListOf<Long>(); var elapsed = 0L; var index = 0
        while (elapsed < targetMs && pools.any { it.isNotEmpty() }) {
            val sourceIndex = index % sources.size; index++
            val pool = pools[sourceIndex]; if (pool.isEmpty()) continue
            val scene = pool.removeAt(0)
            // A scene within 9 bits of a hash already used in this edit is discarded rather than
            // returned to its pool.
            if (scene.perceptualHash != 0L && usedHashes.any { java.lang.Long.bitCount(it xor scene.perceptualHash) <= 9 }) continue
            val span = scene.range.last - scene.range.first + 1L
            // The length is random within the pace range, then capped by the scene span and by the
            // time still missing.
            val duration = random.nextLong(pace.minClipMs, pace.maxClipMs + 1).coerceAtMost(span).coerceAtMost(targetMs - elapsed)
            // With 300 ms left, every clip caps at 300 ms and is skipped, so the edit can end
            // short of the target.
            if (duration < 500L) continue
            val maxOffset = (span - duration).coerceAtLeast(0L)
            val clipStart = scene.range.first + if (maxOffset > 0L) random.nextLong(maxOffset + 1) else 0L
            result += Clip(sourceIndex, sources[sourceIndex].uri, sources[sourceIndex].name, clipStart, clipStart + duration, scene.perceptualHash)
            if (scene.perceptualHash != 0L) usedHashes += scene.perceptualHash
            elapsed += duration
        }
        return result
    }

    fun buildBatch(sources: List<SourceVideo>, targetMs: Long, pace: EditPace, seed: Int, recentlyUsedHashes: Set<Long> = emptySet(), limit: Int = 20): List<List<Clip>> {
        return mutableListOf<List<Clip>>().also { result ->
            val batchHashes = linkedSetOf<Long>()
            repeat(limit) { index ->
                val candidate = build(sources, targetMs, pace, seed + index * 7919, recentlyUsedHashes, batchHashes)
                // The first edit under 90% of the target ends the batch; for a 60 000 ms target
                // the cutoff is 54 000 ms.
                if (candidate.sumOf { it.durationMs } < targetMs * 9 / 10) return result
                result += candidate
                batchHashes += candidate.map { it.sceneHash }.filter { it != 0L }
            }
        }
    }

    // Hashes within a Hamming distance of 9 bits count as the same scene.
    private fun similar(first: Long, second: Long) = java.lang.Long.bitCount(first xor second) <= 9
}
