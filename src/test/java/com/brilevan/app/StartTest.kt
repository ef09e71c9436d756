/*
 * Launches MainActivity under Robolectric and checks that the login form's two field labels are
 * shown. It waits for the update dialog only when a fresh AppUpdater check reports an update. It
 * then prints the full semantics tree.
 */
package com.brilevan.app

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: launches MainActivity and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLoginForm() {
        // These are exact label texts, so rewording the form fails this test.
        compose.onNodeWithText("用户名").assertExists()
        compose.onNodeWithText("密码，至少8位").assertExists()
        // The activity checks for an update in the background; when the server offers one, its
        // dialog is waited for, so that the printout shows it.
        if (runBlocking { AppUpdater(compose.activity).check() } != null) {
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Every root is printed, a dialog's window among them, and the unbounded depth keeps
        // nested nodes in the printout.
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
