package app.jalmetra.utils

import android.content.Context

/** Resolves the runtime of the app's container. */
suspend fun applyToContainerGatedToRuntime(
    context: Context,
    appId: String,
): String? {
    // Delegates like applyToContainerGatedFromRuntime; callers must handle a null result.
    return ContainerUtils.resolveRuntime(context, appId)
}
