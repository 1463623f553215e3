package app.jalmetra.utils

import android.content.Context

/**
 * Resolves the runtime of the app's container.
 */
suspend fun applyToContainerGatedFromRuntime(
    context: Context,
    appId: String,
): String? {
    // A null runtime from resolveRuntime reaches the caller unchanged.
    return ContainerUtils.resolveRuntime(context, appId)
}
