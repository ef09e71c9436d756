/*
 * create turns a VideoDecoration into BitmapOverlays built by one helper per style; each overlay
 * pairs a freshly drawn bitmap with settings from staticOverlay. Positions go through anchor,
 * which shifts them by clip and item index. Bitmaps are drawn anew on each call and nothing is
 * cached between calls.
 */
package com.brilevan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

import androidx.core.graphics.createBitmap
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings

/**
 * Builds Media3 overlay effects for video decorations. Each decoration gets a
 * few static overlays whose anchors are shifted by the clip index so that
 * consecutive clips look different.
 *
 * The decoration bitmaps are drawn procedurally.
 */
object DecorationFactory {

    /**
     * NONE yields an empty list and so null, leaving the caller no effect to add; each other style
     * yields two or three overlays.
     */
    fun create(style: VideoDecoration, clipIndex: Int): OverlayEffect? {
        val overlays: List<BitmapOverlay> = when (style) {
            VideoDecoration.NONE -> emptyList()
            VideoDecoration.STARS -> starOverlays(clipIndex)
            VideoDecoration.SPARKLE -> sparkleOverlays(clipIndex)
            VideoDecoration.BOKEH -> bokehOverlays(clipIndex)
        }
        return if (overlays.isEmpty()) null else OverlayEffect(overlays)
    }

    /**
     * Stars shrink in bitmap size and scale, placed upper left, upper right and lower right
     * (positive y is up in Media3 frame coordinates).
     */
    private fun starOverlays(clipIndex: Int): List<BitmapOverlay> = listOf(
        staticOverlay(starBitmap(size = 96), anchor(-0.76f, 0.72f, clipIndex, 0), 0.72f, 0.72f),
        staticOverlay(starBitmap(size = 72), anchor(0.78f, 0.58f, clipIndex, 1), 0.68f, 0.68f),
        staticOverlay(starBitmap(size = 58), anchor(0.62f, -0.66f, clipIndex, 2), 0.62f, 0.62f),
    )

    /**
     * The band's base x alternates by clip parity, -0.3 for even indices and 0.3 for odd, before
     * anchor adds its phase.
     */
    private fun sparkleOverlays(clipIndex: Int): List<BitmapOverlay> = listOf(
        staticOverlay(
            bitmap = sparkleBitmap(),
            anchor = anchor(baseX = if (clipIndex % 2 == 0) -0.3f else 0.3f, baseY = 0f, clipIndex = clipIndex, itemIndex = 0),
            scaleX = 0.78f,
            scaleY = 1.05f,
            rotationDegrees = -18f,
            alpha = 0.46f,
        ),
        staticOverlay(starBitmap(size = 54), anchor(0.7f, 0.55f, clipIndex, 1), 0.58f, 0.58f),
    )

    /**
     * The ARGB literals exceed Int range, so toInt is needed; blob scales fall from 1.05 to 0.68.
     */
    private fun bokehOverlays(clipIndex: Int): List<BitmapOverlay> = listOf(
        staticOverlay(bokehBitmap(color = 0xFFFFD6E7.toInt()), anchor(-0.76f, 0.7f, clipIndex, 0), 1.05f, 1.05f),
        staticOverlay(bokehBitmap(color = 0xFFC8F7FF.toInt()), anchor(0.72f, 0.3f, clipIndex, 1), 0.82f, 0.82f),
        staticOverlay(bokehBitmap(color = 0xFFFFF1B8.toInt()), anchor(0.58f, -0.72f, clipIndex, 2), 0.68f, 0.68f),
    )

    /**
     * phase cycles with (clipIndex + itemIndex) % 3 through -0.08, 0, 0.08, moving x and y
     * opposite ways; e.g. star item 0 at clip 2: phase 0.08, so (-0.76, 0.72) becomes (-0.68,
     * 0.64).
     */
    private fun anchor(baseX: Float, baseY: Float, clipIndex: Int, itemIndex: Int): Pair<Float, Float> {
        val phase = ((clipIndex + itemIndex) % 3 - 1) * 0.08f
        return (baseX + phase).coerceIn(-0.88f, 0.88f) to (baseY - phase).coerceIn(-0.88f, 0.88f)
    }

    /**
     * Rotation defaults to 0 and alpha to 0.72; only the sparkle band overrides them.
     */
    private fun staticOverlay(
        bitmap: Bitmap,
        anchor: Pair<Float, Float>,
        scaleX: Float,
        scaleY: Float,
        rotationDegrees: Float = 0f,
        alpha: Float = 0.72f,
    ): BitmapOverlay {
        // Overlay anchor (0,0) is the bitmap's centre, so the background anchor, in -1 to 1 frame
        // coordinates, marks where that centre lands.
        val settings = StaticOverlaySettings.Builder()
            .setBackgroundFrameAnchor(anchor.first, anchor.second)
            .setOverlayFrameAnchor(0f, 0f)
            .setScale(scaleX, scaleY)
            .setRotationDegrees(rotationDegrees)
            .setAlphaScale(alpha)
            .build()
        return BitmapOverlay.createStaticBitmapOverlay(bitmap, settings)
    }

    /**
     * Draws a bright cross with arms 0.34·size from centre, then a thinner, dimmer diagonal cross
     * at 0.55 of that; for size 96, radius 32.64 and stroke 8.64.
     */
    private fun starBitmap(size: Int): Bitmap {
        val bitmap = createBitmap(size, size)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 246, 196)
            strokeCap = Paint.Cap.ROUND
            strokeWidth = size * 0.09f
        }
        val center = size / 2f
        val radius = size * 0.34f
        canvas.drawLine(center - radius, center, center + radius, center, paint)
        canvas.drawLine(center, center - radius, center, center + radius, paint)
        // Set after color because setColor would replace the alpha; the lower alpha then applies
        // to both diagonals.
        paint.alpha = 150
        paint.strokeWidth = size * 0.045f
        canvas.drawLine(center - radius * 0.55f, center - radius * 0.55f, center + radius * 0.55f, center + radius * 0.55f, paint)
        canvas.drawLine(center + radius * 0.55f, center - radius * 0.55f, center - radius * 0.55f, center + radius * 0.55f, paint)
        return bitmap
    }

    private fun sparkleBitmap(): Bitmap {
        // Tall strip whose horizontal gradient runs transparent, translucent white, transparent; a
        // null positions array spaces the three colours evenly.
        val bitmap = createBitmap(width = 120, height = 720)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                bitmap.width.toFloat(),
                0f,
                intArrayOf(Color.TRANSPARENT, 0x66FFFFFF, Color.TRANSPARENT),
                null,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
        return bitmap
    }

    /**
     * Radial fade from the colour's RGB at alpha 105 in the centre to transparent at radius 64;
     * the input colour's own alpha is ignored.
     */
    private fun bokehBitmap(color: Int): Bitmap {
        val bitmap = createBitmap(128, 128)
        val canvas = Canvas(bitmap)
        val center = bitmap.width / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                center,
                center,
                center,
                Color.argb(105, Color.red(color), Color.green(color), Color.blue(color)),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(center, center, center, paint)
        return bitmap
    }
}
