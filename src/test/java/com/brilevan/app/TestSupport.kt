/*
 * Shared helpers for the Robolectric tests: a fixed account, an application accessor and a way to
 * store a login token. AppTest launches MainActivity after creating the manifest's providers and
 * clearing statics kept from earlier tests; it closes the activity after each test. showMainScreen
 * sets the activity's content to the main screen wired to its own view models. testVideo serves a
 * named file through VideoProvider and fills Robolectric's MediaMetadataRetriever shadow with a
 * duration and per-millisecond frames, so SceneDetector can read it. waitFor drives the main
 * looper and compose until a condition holds.
 */
package com.brilevan.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.database.MatrixCursor
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileInputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** What the licence stand-in (stubs/servers) answers to everything but a reservation. */
const val REFUSED = "授权服务器拒绝了请求，请稍后重试"
/**
 * A fixed account handed to the main screen, so tests of that screen need no login.
 */
val testAccount = AccountInfo("tester", 3, 0, 19.9, 50, 0L)
/**
 * Read anew each time, so it is always the current test's application.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * A new AccountClient on each read, so it reflects what is stored at that moment.
 */
val hasSession get() = AccountClient(app).hasSession

/**
 * commit returns only after the write, so something started right after sees the token.
 */
fun storeToken() {
    app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "token-of-an-earlier-login").commit()
}

// Android creates the manifest's content providers (ML Kit's init provider among them) once, when
// the process starts; Robolectric only when one is first asked for.
private val processStarted by lazy {
    // Acquiring and closing a client for each of the app's own providers makes Robolectric create
    // them; being lazy, this runs at the first read only.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!
        .forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
}

/** Tests that launch MainActivity themselves, as Android does, after setting up what it finds. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so that closeActivity can close what launchMain started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launchMain(): MainActivity {
        // Reading this value runs the provider creation above, once.
        processStarted
        // Each test has an application and folders of its own, which statics kept from an earlier
        // test would not see: the view models' default factory and FileProvider's paths.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        lateinit var activity: MainActivity
        // onActivity runs its block before returning, so activity is set when it is returned
        // below.
        scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
        return activity
    }

    // A screen left open would still be found by the next test's look-ups.
    @After
    fun closeActivity() {
        // Null when the test never launched the activity.
        scenario?.close()
    }
}

/**
 * ViewModelProvider on the activity's own store returns the instances the activity already holds,
 * so tests read the very models its screen uses.
 */
val MainActivity.mainViewModel get() = ViewModelProvider(this)[MainViewModel::class.java]
val MainActivity.accountViewModel get() = ViewModelProvider(this)[AccountViewModel::class.java]

/**
 * Shows the main screen behind the licence check (a made-up account), joined to the activity's view
 * models and share method as MainActivity joins them; onExport stands for the reservation, which
 * the licence stand-in always refuses.
 */
fun MainActivity.showMainScreen(onExport: (SourceVideo?, Int, RenderOptions) -> Unit = { _, _, _ -> }) {
    // shareFiles is private, so it is reached by reflection and invoked on this activity, as the
    // screen's share action.
    val share = MainActivity::class.java.getDeclaredMethod("shareFiles", List::class.java).apply { isAccessible = true }
    // collectAsState turns the busy and activation flows into state, so the screen recomposes when
    // they change.
    setContent {
        val busy by accountViewModel.busy.collectAsState()
        val activationRequired by accountViewModel.activationRequired.collectAsState()
        // The arguments are positional, so their order must follow BrileVanApp's parameters.
        BrileVanApp(
            mainViewModel, testAccount, busy, activationRequired, { share.invoke(this, it) },
            accountViewModel::activate, accountViewModel::logout, accountViewModel::refresh, onExport,
            accountViewModel::clearActivationRequest,
        )
    }
}

/**
 * Runs the main looper and the screen until condition holds: work on other threads posts its
 * results to the main looper, which compose's own waiting does not run.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    // After 60 s the check below throws an IllegalStateException, "timed out", instead of hanging.
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Runs the tasks other threads posted to the main looper; waitForIdle then lets compose
        // settle on their results.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Needs both the text and the Button role, so a plain label with the same text is not matched.
 */
fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

/** Clicks a control of the main screen, scrolled into view first. */
fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

/** Serves the test videos as content://test.videos/<name>, each file holding its own URI. */
class VideoProvider : ContentProvider() {
    override fun onCreate() = true
    // Every URI gets one row whose display name is its last path segment; projection, selection
    // and order are ignored.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    // Always opens the cache file named by the last path segment read-only, whatever mode is asked
    // for.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(app.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    // Writes are refused: insert gives null, while delete and update report no rows.
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * A test video for Robolectric's MediaMetadataRetriever shadow: its duration, and for every
 * millisecond the frame of the scene it falls in, at the two sizes SceneDetector asks for.
 * scenes: start time (ms) and frame maker (width, height).
 */
fun testVideo(name: String, durationMs: Long, scenes: List<Pair<Long, (Int, Int) -> Bitmap>>): Uri {
    // Registers the provider under test.videos on every call, so any test can read the file
    // written below.
    Robolectric.setupContentProvider(VideoProvider::class.java, "test.videos")
    val uri = Uri.parse("content://test.videos/$name")
    // The file holds only its URI, which the descriptor transform reads back as the key.
    File(app.cacheDir, name).writeText(uri.toString())
    // A descriptor opened on such a file stands for the URI it holds.
    DataSource.setFileDescriptorTransform { fd, _ -> FileInputStream(fd).bufferedReader().readLine() }
    // The key under which the shadow stores this video's metadata and frames.
    val source = DataSource.toDataSource(app, uri)
    // The retriever reports metadata as strings, so the duration is stored as its decimal text.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    for ((width, height) in listOf(96 to 54, 480 to 360)) {
        val frames = scenes.map { it.second(width, height) }
        for (time in 0 until durationMs) {
            // Frame times are in microseconds, hence time*1000; indexOfLast picks the latest scene
            // starting at or before time (with scenes at 0 and 1500, 1499 gives the first and 1500
            // the second). The first scene must start at 0, or index -1 throws.
            ShadowMediaMetadataRetriever.addScaledFrame(source, time * 1000, width, height, frames[scenes.indexOfLast { it.first <= time }])
        }
    }
    return uri
}

/** A frame of 8 x 6 random grey blocks, all within the 32 levels of band (0..7). */
fun blocks(band: Int, seed: Int): (Int, Int) -> Bitmap = { width, height ->
    val random = Random(seed)
    val levels = IntArray(48) { band * 32 + random.nextInt(32) }
    val pixels = IntArray(width * height) { levels[it / width * 6 / height * 8 + it % width * 8 / width] * 0x010101 or (0xFF shl 24) }
    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
