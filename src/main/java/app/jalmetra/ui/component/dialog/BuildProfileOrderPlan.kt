/*
 * Builds, on the IO dispatcher, the plan for applying a game's active mod profile. It loads the
 * profile's per-install enabled flags and priorities, expands placement recipes and reads
 * ownership manifests. It then splits enabled installs into configured and unmapped ones and
 * decides whether the managed overlay must be rebuilt. For detected Bethesda games it finds
 * plugins, reorders them by the collection order and diagnoses masters and assets. Everything,
 * including which installs to apply, is returned in one ProfileOrderPlan; expanded recipes that
 * differ from stored ones are only collected for persisting, not written.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.BethesdaPlacementRecipeExpander
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModDeploymentVerifier
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipState
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModProfileOverlayPlanner
import app.jalmetra.mods.detectPlugins
import app.jalmetra.mods.diagnosePluginAssets
import app.jalmetra.mods.diagnosePluginMasters
import app.jalmetra.mods.verifyPresence
import app.jalmetra.mods.ModVerificationIssueType
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.reviewedPlanOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun buildProfileOrderPlan(
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    winePrefix: String,
    gameRootDir: File,
    collectionPluginOrder: List<String>,
    conflictInstallIds: Set<String>,
): ProfileOrderPlan = withContext(Dispatchers.IO) {
    val profile = ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
    val currentInstalls = dao.getInstallsForApp(libraryItem.appId)
        .filter { canPlaceFiles(it) }
    val states = ModProfileManager.ensureStatesForInstalls(dao, profile, currentInstalls)
    val stateByInstallId = states.associateBy(ModProfileInstallState::installId)
    // An install without a state row yields null and falls back to false, so it counts as
    // disabled.
    val disabledInstalls = currentInstalls.filter { !(stateByInstallId[it.installId]?.enabled ?: false) }
    // Priority ascending, ties broken by installId for a stable order: a=1, c=1, b=2 gives a, c,
    // b.
    val orderedInstalls = currentInstalls
        .filter { stateByInstallId[it.installId]?.enabled == true }
        .sortedWith(compareBy<ModInstall> { stateByInstallId[it.installId]?.priority }.thenBy(ModInstall::installId))

    // Filled only for installs whose expanded recipes differ from the stored ones.
    val recipesToPersist = mutableMapOf<String, List<ModPlacementRecipe>>()
    val recipesByInstallId = orderedInstalls.associate { install ->
        val stored = dao.getRecipesForInstall(install.installId)
        val effective = BethesdaPlacementRecipeExpander.expand(libraryItem.name, install, stored)
        if (effective != stored) recipesToPersist[install.installId] = effective
        install.installId to effective
    }

    // Covers disabled installs too, so the overlay transition sees everything currently owned;
    // installs without a manifest are skipped by mapNotNull.
    val currentOwnership = currentInstalls.mapNotNull { install ->
        ModOwnershipStore.read(NexusModManager.cacheRoot(context, libraryItem.appId), install.installId)
    }
    val ownershipByInstallId = currentOwnership.associateBy { it.installId }
    val persistedReviewedInstalls = currentOwnership.mapNotNull { ownership ->
        reviewedPlanOrNull(ownership)?.let { plan -> ownership.installId to plan }
    }.toMap()

    // An install counts as configured if it has at least one effective recipe or a persisted
    // reviewed plan; the rest are reported as unmapped.
    val configuredInstalls = orderedInstalls.filter { install ->
        recipesByInstallId[install.installId].orEmpty().isNotEmpty() ||
            persistedReviewedInstalls.containsKey(install.installId)
    }
    // List minus set keeps the priority order of the remaining installs.
    val unconfiguredInstalls = orderedInstalls - configuredInstalls.toSet()
    val activeOwnershipIds = currentOwnership
        .filter { it.state == ModOwnershipState.ACTIVE }
        .map(ModOwnershipManifest::installId)
        .toSet()
    // Only enabled states give desired priorities, so ownership of disabled installs is what the
    // transition can plan to remove.
    val enabledPriorities = stateByInstallId.values
        .filter(ModProfileInstallState::enabled)
        .associate { it.installId to it.priority }
    val overlayTransition = ModProfileOverlayPlanner.transition(
        ownershipFiles = currentOwnership,
        desiredPriorities = enabledPriorities,
    )
    val configuredInstallIds = configuredInstalls.map(ModInstall::installId).toSet()
    val rebuildManagedOverlay = requiresManagedOverlayRebuild(
        configuredInstallIds = configuredInstallIds,
        ownedInstallIds = activeOwnershipIds,
        transition = overlayTransition,
    )

    // When no game is detected, plugin files stay null and the plugin, master and asset lists all
    // end up empty through orEmpty.
    val detectedGame = BethesdaPluginManager.detectGame(libraryItem.name)
    val pluginFiles = detectedGame?.let { game ->
        BethesdaPluginManager.pluginFiles(winePrefix, game, libraryItem.gameSource)
    }
    val detectedPlugins = detectedGame?.let {
        BethesdaPluginManager.detectPlugins(
            pluginsFile = pluginFiles?.stateFile,
            installs = configuredInstalls,
            recipesByInstallId = recipesByInstallId,
            ownershipByInstallId = ownershipByInstallId,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix,
            defaultEnabled = true,
            prioritiesByInstallId = stateByInstallId.mapValues { it.value.priority },
        )
    }.orEmpty()
    val collectionOrderedPlugins = applyCollectionPluginOrder(detectedPlugins, collectionPluginOrder)
    val masterIssues = detectedGame?.let {
        diagnosePluginMasters(
            pluginsFile = pluginFiles?.stateFile,
            managedPlugins = collectionOrderedPlugins,
            gameRootDir = gameRootDir,
            game = it,
        )
    }.orEmpty()
    val assetIssues = detectedGame?.let {
        BethesdaPluginManager.diagnosePluginAssets(collectionOrderedPlugins)
    }.orEmpty()

    // Plugins without an installId cannot be tied to an install and are ignored here.
    val missingAssetInstallIds = assetIssues
        .mapNotNull { issue -> issue.plugin.installId }
        .toSet()
    val missingTargetInstallIds = configuredInstalls
        .filter { install ->
            val manifest = ownershipByInstallId[install.installId]
            // An active manifest is checked against what is on disk; otherwise the recipes or
            // reviewed plan are checked against the game root and prefix.
            if (manifest?.state == ModOwnershipState.ACTIVE) {
                ModDeploymentVerifier.verifyPresence(manifest).issues.any {
                    it.type == ModVerificationIssueType.MISSING
                }
            } else {
                NexusModManager.hasMissingAppliedTargets(
                    install = install,
                    recipes = recipesByInstallId[install.installId].orEmpty(),
                    gameRootDir = gameRootDir,
                    winePrefix = winePrefix,
                    reviewedPlan = persistedReviewedInstalls[install.installId],
                )
            }
        }
        .map(ModInstall::installId)
        .toSet()
    // A rebuild reapplies every configured install; otherwise each one is kept only if
    // shouldApplyProfileInstall accepts its ownership, conflict, asset and missing-target flags.
    val installsToApply = if (rebuildManagedOverlay) {
        configuredInstalls
    } else {
        configuredInstalls.filter { install ->
            shouldApplyProfileInstall(
                install = install,
                alreadyOwned = install.installId in activeOwnershipIds,
                hasConflict = conflictInstallIds.contains(install.installId),
                assetReferencesChanged = missingAssetInstallIds.contains(install.installId),
                hasMissingTargets = missingTargetInstallIds.contains(install.installId),
            )
        }
    }

    ProfileOrderPlan(
        profileId = profile.profileId,
        stateByInstallId = stateByInstallId,
        disabledInstalls = disabledInstalls,
        configuredInstalls = configuredInstalls,
        installsToApply = installsToApply,
        rebuildManagedOverlay = rebuildManagedOverlay,
        expectedRemovalCount = if (overlayTransition.requiresRebuild && !overlayTransition.safeToRebuild) {
            overlayTransition.currentVerification.issues.size
        } else {
            0
        },
        missingTargetInstallIds = missingTargetInstallIds,
        recipesByInstallId = recipesByInstallId,
        ownershipByInstallId = ownershipByInstallId,
        persistedReviewedInstalls = persistedReviewedInstalls,
        recipesToPersist = recipesToPersist,
        unmappedInstallCount = unconfiguredInstalls.size,
        unmappedInstallNames = unconfiguredInstalls.map(ModInstall::modName),
        detectedGame = detectedGame,
        detectedPlugins = collectionOrderedPlugins,
        masterIssues = masterIssues,
        assetIssues = assetIssues,
    )
}
