/*
 * Lists the selectable video decoration effects, each with its display label.
 */
package com.brilevan.app

enum class VideoDecoration(val label: String) { NONE("无特效"), STARS("小星星"), SPARKLE("闪光"), BOKEH("柔光") }
