/*
 * Suggests a length in seconds from the median of the positive durations, defaulting to 20.
 */
package com.brilevan.app

import kotlin.math.roundToInt

object DurationAdvisor {
    fun recommendSeconds(durationsMs: List<Long>): Int {
        if (durationsMs.isEmpty()) return 20
        val durations = durationsMs.filter { it > 0L }.map { it / 1_000.0 }.sorted()
        if (durations.isEmpty()) return 20
        val middle = durations.size / 2
        // Even counts average the middle pair: 4 s and 7 s give 5.5, which rounds to 6.
        val median = if (durations.size % 2 == 1) durations[middle] else (durations[middle - 1] + durations[middle]) / 2.0
        return median.roundToInt().coerceIn(10, 180)
    }
}
