package app.jalmetra.utils

import android.content.Context
import com.winlator.container.ContainerData

/**
 * Variant of [ContainerUtils.applyToContainer] which also persists the
 * HTML5 container overrides for the app.
 */
suspend fun applyGatedVariantWithOverrides(
    context: Context,
    appId: String,
    containerData: ContainerData,
) {
    // If applyToContainer throws, the overrides below are never persisted.
    ContainerUtils.applyToContainer(context, appId, containerData)
    ContainerUtils.persistHtml5ContainerOverrides(appId, containerData)
}
