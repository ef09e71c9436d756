/*
 * Picks the screen from the account view model's auth state: a loading screen, the login or
 * register form, or the main app for a logged-in account. Export requests from the main app
 * reserve quota through the account view model before the main view model exports, and the
 * reservation is then settled with the completed count. An update check started in onCreate fills
 * availableUpdate, which shows the update dialog. A download then reports progress into
 * updateProgress. Both are Compose state, so writing them recomposes the dialog. Finished files
 * are shared through a FileProvider-backed chooser.
 */
package com.brilevan.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    private val accountViewModel: AccountViewModel by viewModels()
    /**
     * Null hides the update dialog. Set once by the check launched at the end of onCreate.
     */
    private val availableUpdate = mutableStateOf<AppUpdate?>(null)
    /**
     * Non-null only while a download is running, which lets downloadUpdate reject a second tap.
     */
    private val updateProgress = mutableStateOf<DownloadProgress?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )

        setContent {
            val authState by accountViewModel.state.collectAsState()
            val accountBusy by accountViewModel.busy.collectAsState()
            val accountMessage by accountViewModel.message.collectAsState()
            val activationRequired by accountViewModel.activationRequired.collectAsState()
            // Keyed on the message, so a null message shows nothing; the message is cleared once
            // shown, so the same text set again toasts again.
            LaunchedEffect(accountMessage) {
                accountMessage?.let {
                    Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show()
                    accountViewModel.clearMessage()
                }
            }
            when (val state = authState) {
                AuthState.Loading -> AccountLoadingScreen()
                AuthState.LoggedOut -> AccountScreen(
                    loading = accountBusy,
                    onSubmit = { username, password, register ->
                        accountViewModel.authenticate(username, password, register)
                    },
                )
                is AuthState.LoggedIn -> BrileVanApp(
                    viewModel,
                    state.account,
                    accountBusy,
                    activationRequired,
                    ::shareFiles,
                    accountViewModel::activate,
                    accountViewModel::logout,
                    accountViewModel::refresh,
                    { source, count, options ->
                        // Reserve quota first, then settle it with the number of clips actually exported.
                        accountViewModel.reserve(count) { reservation ->
                            viewModel.export(source, count, options) { completed ->
                                accountViewModel.finish(reservation.id, completed)
                            }
                        }
                    },
                    accountViewModel::clearActivationRequest,
                )
            }

            // Sits outside the auth-state branch, so the dialog can appear over any of the three
            // screens.
            availableUpdate.value?.let { update ->
                UpdateDialog(
                    update = update,
                    progress = updateProgress.value,
                    onLater = {
                        if (!update.required) {
                            // A required update ignores "later", so the state stays set and the
                            // dialog cannot be dismissed.
                            availableUpdate.value = null
                        }
                    },
                    onUpdate = { downloadUpdate(update) },
                )
            }
        }

        lifecycleScope.launch {
            // The result may be null, meaning there is nothing to show.
            availableUpdate.value = AppUpdater(this@MainActivity).check()
        }
    }

    private fun downloadUpdate(update: AppUpdate) {
        if (updateProgress.value != null) return
        // Set synchronously before launching, so a repeated tap returns early at the check above
        // instead of starting a parallel download.
        updateProgress.value = DownloadProgress(0, 0L, null)
        lifecycleScope.launch {
            val updater = AppUpdater(this@MainActivity)
            // Progress updates are posted through runOnUiThread before they reach the Compose
            // state.
            updater.download(update) { progress ->
                runOnUiThread { updateProgress.value = progress }
            }.onSuccess { apk ->
                updateProgress.value = null
                // Progress is already cleared, so after the user allows unknown-app installs,
                // tapping update again downloads afresh.
                if (!updater.install(apk)) {
                    Toast.makeText(this@MainActivity, "请允许安装未知应用，返回后再次点击更新", Toast.LENGTH_LONG).show()
                }
            }.onFailure {
                updateProgress.value = null
                Toast.makeText(this@MainActivity, it.message ?: "更新下载失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun shareFiles(paths: List<String>) {
        // The authority is the package name plus ".files" and must match a declared FileProvider.
        // getUriForFile throws if a path lies outside its configured roots.
        val uris = ArrayList(paths.map { path ->
            FileProvider.getUriForFile(this, "$packageName.files", File(path))
        })
        // One file uses ACTION_SEND with a single stream. Any other count, including zero, uses
        // ACTION_SEND_MULTIPLE with a list.
        val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
        val intent = Intent(action).apply {
            type = "video/mp4"
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            // Without this grant, receiving apps could not open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser title names the clip count when sharing more than one, e.g. three files give
        // "分享3条成片".
        startActivity(Intent.createChooser(intent, if (uris.size == 1) "分享成片" else "分享${uris.size}条成片"))
    }
}
