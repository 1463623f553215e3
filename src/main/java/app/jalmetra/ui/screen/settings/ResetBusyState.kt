package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState

/**
 * Resets download state (downloading, installing, busy flags) and sets progress to 0.
 */
internal suspend fun resetBusyState(
    isDownloading: MutableState<Boolean>,
    isInstalling: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
) {
    // Undoes startInstalling's flags; progress returns to 0f, not markDownloadComplete's 1f.
    isDownloading.value = false
    isInstalling.value = false
    isBusy.value = false
    downloadProgress.value = 0f
}
