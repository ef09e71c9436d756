/*
 * Checks the rules of EditPlanner, DurationAdvisor, SceneDetector and DecorationFactory with small
 * made-up inputs. Planner tests build sources from back-to-back scenes of one fixed length, each
 * with its own hash. Which shots are picked, and in what order, can then be read off the clips'
 * source indices, hashes and lengths. Detector tests feed SceneDetector a three-second test video
 * of grey ramps switched at chosen times and compare the scene ranges it returns.
 */
package com.brilevan.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.effect.OverlayEffect
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that planning, scene detection and decorations rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Scene i covers [i*spanMs, (i+1)*spanMs) with the i-th hash and a score of 0.9, so
     * scenes(3_000, h0, h1) gives 0..2999 and 3000..5999.
     */
    private fun scenes(spanMs: Long, vararg hashes: Long) =
        hashes.mapIndexed { i, hash -> DetectedScene(i * spanMs until (i + 1) * spanMs, hash, 0.9f) }

    /**
     * The URI comes from the scene list's hashCode, so sources with different hashes get different
     * URIs; the length is the last scene's end plus one, for example 2 x 3000 ms scenes give 6000.
     */
    private fun source(scenes: List<DetectedScene>) =
        SourceVideo(Uri.parse("content://test.videos/${scenes.hashCode()}"), "素材", scenes.last().range.last + 1, scenes)

    /**
     * Every hash comes from its own generator seeded seed*100+index, so calls with different seeds
     * draw from different seeds while count stays under 100.
     */
    private fun distinct(count: Int, seed: Int) = LongArray(count) { Random(seed * 100 + it).nextLong() }

    @Test
    fun plannerTakesTurnsBetweenSources() {
        // Two sources of four 3 s scenes each, an 8 s FAST target and seed 3; the next line
        // expects the source indices 0, 1, 0, 1, and so on.
        val clips = EditPlanner.build(listOf(source(scenes(3_000, *distinct(4, 1))), source(scenes(3_000, *distinct(4, 2)))), 8_000, EditPace.FAST, 3)
        assertTrue(clips.size >= 4)
        assertEquals(List(clips.size) { it % 2 }, clips.map { it.sourceIndex })
        // Sources without detected scenes and of nearly the same length are still told apart.
        val whole = (0..2).map { SourceVideo(Uri.parse("content://test.videos/whole$it"), "素材", 10_000L + it * 200) }
        // The lengths are 10000, 10200 and 10400 ms; a 30 s RELAXED edit takes one clip from each
        // in turn.
        assertEquals(listOf(0, 1, 2), EditPlanner.build(whole, 30_000, EditPace.RELAXED, 11).map { it.sourceIndex })
    }

    @Test
    fun scenesThatLookAlikeAreUsedOnceAnEditAndOnceABatch() {
        val (a, b) = distinct(2, 3)
        // a and a xor 0b1111 differ in four bits and count as alike, so of three 3 s scenes only
        // two give clips, even with a 20 s target.
        val alike = source(scenes(3_000, a, a xor 0b1111, b))
        assertEquals(2, EditPlanner.build(listOf(alike), 20_000, EditPace.RELAXED, 4).size)
        // Two pairs of near twins: the second edit would only have the twins of the first edit's shots.
        val twins = source(scenes(1_000, a, b, a xor 1, b xor 1))
        // Hashes one bit apart count as alike too.
        assertEquals(1, EditPlanner.buildBatch(listOf(twins), 2_000, EditPace.FAST, 5).size)
    }

    @Test
    fun recentlyUsedShotsComeLast() {
        val (recent, fresh) = distinct(2, 6)
        repeat(20) { seed ->
            val clips = EditPlanner.build(listOf(source(scenes(1_000, recent, fresh))), 1_000, EditPace.FAST, seed, setOf(recent))
            assertEquals(listOf(fresh), clips.map { it.sceneHash })
        }
    }

    @Test
    fun aRemainderUnderHalfASecondIsLeftOut() {
        // Three 1 s clips make 3000 ms; the 400 ms left of the 3400 ms target is under 500, so no
        // fourth, shortened clip is added.
        val clips = EditPlanner.build(listOf(source(scenes(1_000, *distinct(5, 7)))), 3_400, EditPace.FAST, 8)
        assertEquals(listOf(1_000L, 1_000L, 1_000L), clips.map { it.durationMs })
    }

    @Test
    fun aBatchEndsAtTheFirstEditUnderNinetyPercentOfTheTarget() {
        // Two edits of two 1 s scenes use four scenes; the fifth alone would give 1000 ms, 50% of
        // 2000, under 90%, so the batch stops at two.
        val batch = EditPlanner.buildBatch(listOf(source(scenes(1_000, *distinct(5, 9)))), 2_000, EditPace.FAST, 10)
        assertEquals(listOf(2_000L, 2_000L), batch.map { plan -> plan.sumOf { it.durationMs } })
    }

    @Test
    fun advisedLengthIsTheClampedMedian() {
        // Lengths of zero or less are dropped; with none left the advice is 20 s.
        assertEquals(20, DurationAdvisor.recommendSeconds(emptyList()))
        assertEquals(20, DurationAdvisor.recommendSeconds(listOf(0L, -5L)))
        // 0 is dropped, leaving 12, 30 and 40 s, whose median is 30.
        assertEquals(30, DurationAdvisor.recommendSeconds(listOf(40_000L, 12_000L, 0L, 30_000L)))
        // With an even count the two middle values are averaged: 30 and 40 give 35; 3 s is raised
        // to 10, and 600 s lowered to 180.
        assertEquals(35, DurationAdvisor.recommendSeconds(listOf(12_000L, 90_000L, 30_000L, 40_000L)))
        assertEquals(10, DurationAdvisor.recommendSeconds(listOf(3_000L)))
        assertEquals(180, DurationAdvisor.recommendSeconds(listOf(600_000L)))
    }

    /** A horizontal grey ramp from one level to another. */
    private fun ramp(from: Int, to: Int): (Int, Int) -> Bitmap = { width, height ->
        val pixels = IntArray(width * height) { (from + (to - from) * (it % width) / (width - 1)) * 0x010101 or (0xFF shl 24) }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Builds a 3000 ms test video whose frames switch at the given start times, runs SceneDetector
     * on it and keeps only the ranges.
     */
    private fun detect(name: String, vararg scenes: Pair<Long, (Int, Int) -> Bitmap>) =
        SceneDetector(app).detect(SourceVideo(testVideo(name, 3_000, scenes.toList()), name, 3_000)).map { it.range }

    @Test
    fun onlyAModerateChangeWithNewStructureCuts() {
        // A quarter of the histogram moves in a and b, a sixteenth in c; falling ramps change the hash.
        assertEquals(listOf(0L until 1_500L, 1_500L until 3_000L), detect("a.mp4", 0L to ramp(0, 255), 1_500L to ramp(255, 64)))
        // The ramp still rises, so its structure is unchanged and no cut is made.
        assertEquals(listOf(0L until 3_000L), detect("b.mp4", 0L to ramp(0, 255), 1_500L to ramp(64, 255)))
        assertEquals(listOf(0L until 3_000L), detect("c.mp4", 0L to ramp(0, 255), 1_500L to ramp(255, 16)))
    }

    @Test
    fun cutsTooCloseAndAShortLastSceneAreDropped() {
        // The 1250 cut comes 250 ms after the one at 1000 and is dropped; the 2750 cut would leave
        // a 250 ms last scene, so only the cut at 1000 stays.
        val ranges = detect("c.mp4", 0L to ramp(0, 255), 1_000L to ramp(0, 127), 1_250L to ramp(255, 128), 2_750L to ramp(0, 255))
        assertEquals(listOf(0L until 1_000L, 1_000L until 3_000L), ranges)
    }

    @Test
    fun eachDecorationHasItsOverlays() {
        assertNull(DecorationFactory.create(VideoDecoration.NONE, 0))
        // OverlayEffect keeps its overlays in a private list, read here by reflection to count
        // what each decoration builds.
        val overlays = OverlayEffect::class.java.getDeclaredField("overlays").apply { isAccessible = true }
        val counts = listOf(VideoDecoration.STARS, VideoDecoration.SPARKLE, VideoDecoration.BOKEH)
            .map { (overlays.get(DecorationFactory.create(it, 1)) as List<*>).size }
        assertEquals(listOf(3, 2, 3), counts)
    }
}
