/*
 * Stores the progress value as given; no clamping happens here.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState

internal suspend fun updateDownloadProgress(
    downloadProgress: MutableState<Float>,
    clamped: Float,
) {
    downloadProgress.value = clamped
}
