package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState

/**
 * Clears the downloading flag and marks progress as complete.
 */
internal suspend fun markDownloadComplete(
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
) {
    isDownloading.value = false
    // Progress spans 0f to 1f; 1f marks it full.
    downloadProgress.value = 1f
}
