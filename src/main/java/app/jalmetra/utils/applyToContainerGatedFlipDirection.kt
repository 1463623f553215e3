package app.jalmetra.utils

import android.content.Context
import app.jalmetra.html5.savesync.Html5SaveSyncService
import com.winlator.container.ContainerData

/**
 * Computes the HTML5 save-sync flip direction for the given container data.
 */
suspend fun applyToContainerGatedFlipDirection(
    context: Context,
    appId: String,
    containerData: ContainerData,
): Html5SaveSyncService.FlipDirection? {
    // A null result is returned unchanged, so callers must handle it.
    return ContainerUtils.computeHtml5FlipDirection(context, appId, containerData)
}
