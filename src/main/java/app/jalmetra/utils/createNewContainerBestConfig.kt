/*
 * Fetches a best config for a game and GPU, parses it into container settings, and passes the
 * result back through two Ref.ObjectRef parameters rather than a return value. The refs keep their
 * prior contents when there is no match, parsing yields nothing, or a step throws.
 */
package app.jalmetra.utils

import android.content.Context
import app.jalmetra.data.GameSource
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Fetch best config from API and parse it for container creation.
 * On a usable match, the parsed config and match info are stored in the given refs.
 */
suspend fun createNewContainerBestConfig(
    context: Context,
    gameName: String,
    gpuName: String?,
    gameSource: GameSource,
    bestConfigMap: Ref.ObjectRef<Map<String, Any>?>,
    bestConfigMatch: Ref.ObjectRef<BestConfigService.BestConfigMatch?>,
) {
    // A null gpuName throws at the !! below and, like any fetch or parse failure, is only logged.
    try {
        val bestConfig = BestConfigService.fetchBestConfig(
            context, gameName, gpuName!!, gameSource.name,
        )
        if (bestConfig == null || bestConfig.matchType == "no_match") {
            return
        }
        Timber.i("Applying best config for $gameName (matchType: ${bestConfig.matchType})")
        val parsedConfig = BestConfigService.parseConfigToContainerData(
            context,
            bestConfig.bestConfig,
            bestConfig.matchType,
            true,
            bestConfig.matchedStore.equals(gameSource.name, ignoreCase = true),
            true,
            bestConfig.matchedGpu,
        )
        // Both refs are assigned together here, so this call never stores a match without its
        // parsed map.
        if (parsedConfig != null && parsedConfig.isNotEmpty()) {
            bestConfigMap.element = parsedConfig
            bestConfigMatch.element = bestConfig.toMatch()
        }
    } catch (e: Exception) {
        Timber.w(e, "Failed to get best config for container creation: ${e.message}")
    }
}
