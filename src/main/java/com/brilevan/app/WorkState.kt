/*
 * Progress states of a background job: idle, analysing, exporting, done with output paths, or
 * failed with a message.
 */
package com.brilevan.app

sealed interface WorkState {
    data object Idle : WorkState
    data class Analysing(val done: Int, val total: Int) : WorkState
    data class Exporting(val current: Int, val total: Int, val progress: Int) : WorkState
    data class Done(val paths: List<String>) : WorkState
    data class Failed(val message: String) : WorkState
}
