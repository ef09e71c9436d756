/*
 * Fetches a JSON update manifest, downloads the APK it names over HTTPS, checks the file's
 * SHA-256, and hands it to the system installer. check() returns an AppUpdate only when the
 * manifest's versionCode is newer than this build. download() then sends a HEAD request and either
 * streams the file whole or splits it into up to PART_COUNT ranged requests that run in parallel.
 * Each ranged part resumes from its hidden part file and is retried before the parts are joined
 * into the target. install() is meant to follow a successful download; it returns false and opens
 * the unknown-sources settings screen when the app may not install packages yet.
 */
package com.brilevan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class AppUpdater(private val context: Context) {
    /**
     * A null result covers both "no newer version" and any failure: a network error, a non-2xx
     * reply, malformed JSON or a missing required key.
     */
    suspend fun check(): AppUpdate? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Cache-Control", "no-cache")
            try {
                // return@runCatching leaves the lambda but still runs the finally block, so the
                // connection is closed.
                if (connection.responseCode !in 200..299) return@runCatching null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // Only a versionCode above this build's produces an update. The hash is
                // lower-cased to match the output of sha256().
                AppUpdate(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    apkUrl = json.getString("apkUrl"),
                    sha256 = json.getString("sha256").lowercase(Locale.ROOT),
                    notes = json.optString("notes", "修复问题并优化体验"),
                    required = json.optBoolean("required", false)
                ).takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * Failures come back as a failed Result rather than a thrown exception. The catch below
     * deletes only the assembled target, so part files stay on disk and a later call resumes them.
     */
    suspend fun download(
        update: AppUpdate,
        progress: (DownloadProgress) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // This check runs before the directory is created or any request is sent.
            require(update.apkUrl.startsWith("https://")) { "更新地址必须使用 HTTPS" }
            val directory = File(context.getExternalFilesDir(null), "updates").apply { mkdirs() }
            // The name depends only on versionName, so downloading the same version again
            // overwrites the file.
            val target = File(directory, "HuiJian-${update.versionName}.apk")
            try {
                val remote = inspectRemote(update.apkUrl)
                // The single stream is used when the length is unknown (contentLengthLong returns
                // -1) or the server does not advertise byte ranges.
                if (remote.length <= 0L || !remote.acceptsRanges) {
                    downloadSingle(update.apkUrl, target, remote.length, progress)
                } else {
                    val parts = downloadInParts(
                        update.apkUrl,
                        remote.length,
                        directory,
                        update.versionName,
                        progress
                    )
                    parts.usePartsToBuild(target)
                }
                // Both paths check the hash of the assembled file; a mismatch throws, and the
                // catch below then removes the target.
                check(sha256(target).equals(update.sha256, ignoreCase = true)) {
                    "APK 校验失败，请重试"
                }
            } catch (throwable: Throwable) {
                // Rethrowing lets runCatching turn the error into a failed Result.
                target.delete(); throw throwable
            }
            target
        }
    }

    private fun inspectRemote(url: String): RemoteFile {
        val connection = open(url)
        // HEAD returns only headers, so the length and Accept-Ranges are learned without
        // transferring the body.
        connection.requestMethod = "HEAD"
        try {
            check(connection.responseCode in 200..299) { "下载检查失败：HTTP ${connection.responseCode}" }
            return RemoteFile(
                length = connection.contentLengthLong,
                acceptsRanges = connection.getHeaderField("Accept-Ranges")
                    ?.equals("bytes", ignoreCase = true) == true
            )
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun downloadInParts(
        url: String,
        total: Long,
        directory: File,
        version: String,
        progress: (DownloadProgress) -> Unit
    ): List<File> = coroutineScope {
        // Ceiling division. For total 10: size 3, giving ranges 0..2, 3..5, 6..8 and 9..9.
        val size = (total + PART_COUNT - 1L) / PART_COUNT
        val parts = (0 until PART_COUNT).map { index ->
            val start = index * size; val end = minOf(total - 1L, start + size - 1L)
            File(directory, ".HuiJian-$version.part$index") to (start..end)
        }.filter { it.second.first <= it.second.last }
        // Bytes already on disk from an earlier call count as done. Each count is capped at its
        // range's size, so an oversized leftover cannot push progress past 100%.
        val resumed = parts.sumOf { (file, range) -> minOf(file.length(), range.last - range.first + 1L) }
        val downloaded = AtomicLong(resumed)
        val startedAt = System.nanoTime(); val lastReport = AtomicLong(0L)
        fun report(final: Boolean = false) {
            val now = System.nanoTime(); val previous = lastReport.get()
            // Non-final reports are limited to one per interval. If two threads read the same
            // previous timestamp, the compareAndSet lets only one of them report; final reports
            // always go through.
            if (!final && now - previous < PROGRESS_INTERVAL_NS) return
            if (!lastReport.compareAndSet(previous, now) && !final) return
            val value = downloaded.get().coerceAtMost(total)
            // Elapsed time has a floor of 0.2 s, so the speed is not divided by a near-zero value
            // at the start.
            val seconds = max((now - startedAt) / 1_000_000_000.0, 0.2)
            // Speed counts only bytes fetched in this call. Example: resumed 4 MB, now 6 MB after
            // 2 s, which gives 1 MB/s.
            val speed = ((value - resumed).coerceAtLeast(0L) / seconds).toLong()
            progress(
                DownloadProgress(
                    percent = (value * 100L / total).toInt(),
                    bytesPerSecond = speed,
                    remainingSeconds = if (speed > 0) (total - value) / speed else null
                )
            )
        }
        // This first report shows resumed progress before any request is made.
        report(final = true)
        parts.map { (part, range) ->
            async(Dispatchers.IO) {
                val expectedLength = range.last - range.first + 1L
                // A part longer than its range cannot be resumed and is discarded. A complete part
                // is skipped without any request.
                if (part.length() > expectedLength) part.delete()
                if (part.length() == expectedLength) return@async
                var lastError: Throwable? = null
                repeat(MAX_RETRIES) { attempt ->
                    try {
                        // Each attempt starts at the part's current length, so bytes written
                        // before a failed attempt are kept.
                        downloadRange(url, part, range.first + part.length(), range.last) { read ->
                            downloaded.addAndGet(read.toLong()); report()
                        }
                        check(part.length() == expectedLength) { "分片 ${range.first}-${range.last} 长度异常" }
                        return@async
                    } catch (throwable: Throwable) { lastError = throwable }
                    // The waits between attempts are 500 ms, then 1000 ms; there is no sleep after
                    // the last attempt.
                    if (attempt < MAX_RETRIES - 1) Thread.sleep(500L * (attempt + 1))
                }
                // This is reached only after every attempt failed. The exception fails this async,
                // which cancels the sibling parts in coroutineScope and makes awaitAll throw.
                throw lastError ?: IllegalStateException("分片下载失败")
            }
        }.awaitAll()
        report(final = true)
        // The list keeps range order, and usePartsToBuild depends on that order to join the parts
        // correctly.
        parts.map { it.first }
    }

    private fun downloadRange(
        url: String,
        part: File,
        start: Long,
        end: Long,
        onBytes: (Int) -> Unit
    ) {
        // start exceeds end when the part already holds its whole range, so no request is sent.
        if (start > end) return
        val connection = open(url)
        connection.setRequestProperty("Range", "bytes=$start-$end")
        try {
            // A 206 reply is required. A plain 200 would carry the whole file, which would then be
            // appended to the part.
            check(connection.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                "服务器不支持分片下载：HTTP ${connection.responseCode}"
            }
            connection.inputStream.use { input ->
                // Append so that a partially downloaded part is resumed
                FileOutputStream(part, true).buffered(131072).use { output -> copy(input, output, onBytes) }
            }
        } finally { connection.disconnect() }
    }

    private fun downloadSingle(
        url: String,
        target: File,
        knownLength: Long,
        progress: (DownloadProgress) -> Unit
    ) {
        val connection = open(url)
        try {
            check(connection.responseCode in 200..299) { "下载失败：HTTP ${connection.responseCode}" }
            // The GET's own length is preferred, and the HEAD length is the fallback.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: knownLength
            val startedAt = System.nanoTime(); var received = 0L
            connection.inputStream.use { input ->
                target.outputStream().buffered(131072).use { output ->
                    copy(input, output) { count ->
                        received += count
                        val elapsed = max((System.nanoTime() - startedAt) / 1e9, 0.2)
                        val speed = (received / elapsed).toLong()
                        // This runs on every buffer read without throttling. With no known total,
                        // percent stays 0 and the remaining time is null.
                        progress(DownloadProgress(if (total > 0) (received * 100 / total).toInt() else 0, speed, if (total > 0 && speed > 0) (total - received) / speed else null))
                    }
                }
            }
        } finally { connection.disconnect() }
    }

    /**
     * Parts are copied in list order into the target, overwriting it. They are deleted only after
     * the whole copy succeeds.
     */
    private fun List<File>.usePartsToBuild(target: File) {
        BufferedOutputStream(FileOutputStream(target), 262144).use { output ->
            forEach { it.inputStream().buffered(131072).use { input -> input.copyTo(output, 131072) } }
        }
        forEach { it.delete() }
    }
    /**
     * Each chunk's count is reported after the chunk is written; the loop ends when read returns
     * -1.
     */
    private fun copy(input: InputStream, output: OutputStream, onBytes: (Int) -> Unit) {
        val buffer = ByteArray(131072); while (true) {
            val read = input.read(buffer); if (read < 0) break; output.write(buffer, 0, read); onBytes(read)
        }
    }
    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000; connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        // Identity encoding keeps Content-Length and the Range offsets in raw, uncompressed bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "HuiJian/1.8.0 Android")
        return connection
    }

    fun install(file: File): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // The caller has to call install again after the user grants permission.
            return false
        }
        // getUriForFile throws when no provider with this authority is set up to cover the file's
        // path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because context need not be an Activity; the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
        return true
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65536)
            while (true) {
                val read = it.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The output is lower-case hex with two digits per byte, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private data class RemoteFile(val length: Long, val acceptsRanges: Boolean)
    companion object {
        private const val MANIFEST_URL = "https://updates.example/latest.json"
        /**
         * The download uses fewer parts when the file is shorter than this many bytes.
         */
        private const val PART_COUNT = 4
        private const val MAX_RETRIES = 3
        private const val PROGRESS_INTERVAL_NS = 250_000_000L
    }
}
