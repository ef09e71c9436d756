/*
 * Immutable record of an app update: version, APK URL, hash string, notes, required flag.
 */
package com.brilevan.app

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String,
    val required: Boolean,
)
