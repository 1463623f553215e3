/*
 * Builds a read-only snapshot of mod diagnostics for one game's active profile. It resolves the
 * profile, makes sure each install that can place files has a profile state, and keeps only the
 * installs enabled in that profile. It then loads their recipes and ownership records and passes
 * them, with the profile priorities, to the conflict analyzer. If the library item's name maps to
 * a Bethesda game, it also detects plugins from the plugin state file and checks for missing
 * masters and assets; otherwise those fields stay empty.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModConflictAnalyzer
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.detectPlugins
import app.jalmetra.mods.diagnosePluginAssets
import app.jalmetra.mods.diagnosePluginMasters
import java.io.File

internal suspend fun buildModDiagnosticsSnapshot(
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File,
    winePrefix: String,
    installsState: State<List<ModInstall>>,
): ModDiagnosticsSnapshot {
    // If no profile is passed in, an active profile is ensured for the app id, so the rest always
    // works against a real profile.
    val profile = activeProfile ?: ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
    val allInstalls = installsState.value
    // States are ensured only for installs that can place files, so the enabled and priority maps
    // below cover exactly that set.
    val profileStates = ModProfileManager.ensureStatesForInstalls(
        dao,
        profile,
        allInstalls.filter { install -> canPlaceFiles(install) },
    )
    val enabledInstallIds = profileStates.associate { state -> state.installId to state.enabled }
    val installs = installsState.value.filter { install -> canPlaceFiles(install) && isEnabledInProfile(install, enabledInstallIds) }
    // If two states share an installId, associateBy keeps the last one, so its priority wins.
    val priorities = profileStates.associateBy { state -> state.installId }.mapValues { (_, state) -> state.priority }
    val recipesByInstallId = installs.associate { install -> install.installId to dao.getRecipesForInstall(install.installId) }
    val ownershipRoot = NexusModManager.cacheRoot(context, libraryItem.appId)
    // An install with no readable ownership record is left out of the map rather than mapped to
    // null.
    val ownershipByInstallId = installs.mapNotNull { install ->
        ModOwnershipStore.read(
            ownershipRoot,
            install.installId,
        )?.let { install.installId to it }
    }.toMap()
    val conflicts = ModConflictAnalyzer.analyze(installs, recipesByInstallId, priorities, gameRootDir, winePrefix, ownershipByInstallId)
    // A null result means the title is not a recognised Bethesda game; every plugin field below
    // then falls back to empty through orEmpty.
    val safeBethesdaGame = BethesdaPluginManager.detectGame(libraryItem.name)
    val bethesdaPaths = safeBethesdaGame?.let { BethesdaPluginManager.pluginFiles(winePrefix, it, libraryItem.gameSource) }
    val detectedPlugins = safeBethesdaGame?.let {
        BethesdaPluginManager.detectPlugins(bethesdaPaths?.stateFile, installs, recipesByInstallId, ownershipByInstallId, gameRootDir, winePrefix, true, priorities)
    }.orEmpty()
    return ModDiagnosticsSnapshot(
        conflicts = conflicts,
        modsWithoutRecipes = installs.filter { install ->
            recipesByInstallId[install.installId].orEmpty().isEmpty()
        }.map { install -> install.installId }.toSet(),
        detectedGame = safeBethesdaGame,
        detectedPlugins = detectedPlugins,
        missingMasters = safeBethesdaGame?.let { game ->
            diagnosePluginMasters(bethesdaPaths?.stateFile, detectedPlugins, gameRootDir, game)
        }.orEmpty(),
        missingAssets = safeBethesdaGame?.let { BethesdaPluginManager.diagnosePluginAssets(detectedPlugins) }.orEmpty(),
    )
}
