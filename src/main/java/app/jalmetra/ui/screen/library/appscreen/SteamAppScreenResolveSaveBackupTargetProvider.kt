/*
 * Maps a game to a save backup provider label, one of "ea", "rockstar", "ubisoft" or "steam", by
 * checking its container's launch mode and the files in its Steam install directory.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import app.jalmetra.data.LibraryItem
import app.jalmetra.service.SteamService
import app.jalmetra.service.ea.EaLaunchSupport
import app.jalmetra.service.rockstar.RockstarLaunchSupport
import app.jalmetra.service.ubisoft.UbisoftLaunchSupport
import app.jalmetra.utils.ContainerUtils

import java.io.File

// Picks the save backup provider from the container's launch mode and the game's files.
internal suspend fun resolveSaveBackupTargetProvider(
    context: Context,
    libraryItem: LibraryItem,
    gameId: Int,
): String {
    // Without a container, every platform branch below fails, so the result falls back to "steam".
    val container = if (ContainerUtils.hasContainer(context, libraryItem.appId)) {
        ContainerUtils.getContainer(context, libraryItem.appId)
    } else {
        null
    }
    val gameDir = File(SteamService.getAppDirPath(gameId))
    return when {
        // Order matters: under a headless launch, a title that passes both the EA and Rockstar
        // checks gets "ea".
        container != null && container.isLaunchHeadlessSteam() && EaLaunchSupport.isEaTitle(gameId, gameDir) -> "ea"
        container != null &&
            (container.isLaunchHeadlessSteam() || container.isLaunchBionicSteam()) &&
            RockstarLaunchSupport.isRockstarTitle(gameDir) ->
            "rockstar"
        container != null && UbisoftLaunchSupport.servesLaunch(container, gameDir) -> "ubisoft"
        else -> "steam"
    }
}
