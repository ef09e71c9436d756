package com.brilevan.app

import androidx.media3.common.Effect
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.RgbAdjustment
import androidx.media3.effect.RgbFilter

/**
 * Each entry carries a display label and builds its Media3 effect; NONE applies no filter.
 */
enum class VideoFilter(val label: String) {
    NONE("原色"), MONO("黑白"), WARM("暖色"), COOL("冷色"), VIVID("鲜艳");

    fun effect(): Effect? = when (this) {
        NONE -> null
        MONO -> RgbFilter.createGrayscaleFilter()
        WARM -> RgbAdjustment.Builder().setRedScale(1.12f).setBlueScale(0.88f).build()
        COOL -> RgbAdjustment.Builder().setRedScale(0.9f).setBlueScale(1.12f).build()
        VIVID -> HslAdjustment.Builder().adjustSaturation(28f).build()
    }
}
