/*
 * Passes a community config run to applyCommunityConfigForLibraryItem, pulling out the config, the
 * run's GPU name and a store-match flag, and forwarding the user's launch-argument and
 * environment-variable choices unchanged.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.component.dialog.CommunityConfigApplyOptions

/**
 * Apply selected community options to the game container for this library item.
 */
internal suspend fun BaseAppScreen.applyCommunityConfig(
    context: Context,
    libraryItem: LibraryItem,
    communityConfig: CommunityConfigRun,
    matchType: String,
    options: CommunityConfigApplyOptions,
) {
    val config = communityConfig.config
    val jalmetraGpu = communityConfig.device.gpu
    // True when the run's store name equals the item's game source name ignoring case, so "Steam"
    // matches "STEAM"; a mismatch is only passed on as false and does not stop the apply.
    val jalmetraGameMatch =
        communityConfig.gameStore.equals(libraryItem.gameSource.name, ignoreCase = true)
    applyCommunityConfigForLibraryItem(
        context = context,
        libraryItem = libraryItem,
        config = config,
        matchType = matchType,
        gpuName = jalmetraGpu,
        gameMatchesStore = jalmetraGameMatch,
        applyLaunchOptions = options.applyLaunchArguments,
        applyEnvVars = options.applyEnvironmentVariables,
    )
}
