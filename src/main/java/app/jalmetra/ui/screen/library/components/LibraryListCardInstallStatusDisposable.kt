package app.jalmetra.ui.screen.library.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import app.jalmetra.data.DownloadInfo

// Detaches the progress listener from the download, if any, when the badge leaves composition.
internal fun DisposableEffectScope.removeProgressListenerOnDispose(
    downloadInfo: DownloadInfo?,
    onProgress: (Float) -> Unit,
): DisposableEffectResult = onDispose {
    // With a null download there is nothing to detach, so disposal does nothing.
    downloadInfo?.removeProgressListener(onProgress)
}
