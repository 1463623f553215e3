package app.jalmetra.utils

import android.content.Context
import com.winlator.container.ContainerData

/**
 * Variant of [ContainerUtils.applyToContainer] which also persists the
 * HTML5 container overrides for the app.
 */
suspend fun applyGatedVariantWithOverridesAgain(
    context: Context,
    appId: String,
    containerData: ContainerData,
) {
    // Same steps as applyGatedVariantWithOverrides; a throw from applyToContainer skips
    // persisting.
    ContainerUtils.applyToContainer(context, appId, containerData)
    ContainerUtils.persistHtml5ContainerOverrides(appId, containerData)
}
