package app.jalmetra.utils

import android.content.Context
import com.winlator.container.ContainerData

/**
 * Variant of [ContainerUtils.applyToContainer] that does not persist the
 * HTML5 container overrides.
 */
suspend fun applyGatedVariantWithoutOverrides(
    context: Context,
    appId: String,
    containerData: ContainerData,
) {
    // Writes no HTML5 overrides; use the overrides variant when persistence is needed.
    ContainerUtils.applyToContainer(context, appId, containerData)
}
