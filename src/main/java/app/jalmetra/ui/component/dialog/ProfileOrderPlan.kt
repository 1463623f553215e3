package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.ModFileConflictReport
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOverlayTransition
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModPlacementConflict

/** What applying the active profile will do (buildProfileOrderPlan), for ProfileOrderApplyWork to carry out. */
internal data class ProfileOrderPlan(
    val profileId: String,
    val stateByInstallId: Map<String, ModProfileInstallState>,
    val disabledInstalls: List<ModInstall>,
    val configuredInstalls: List<ModInstall>,
    val installsToApply: List<ModInstall>,
    val rebuildManagedOverlay: Boolean,
    val expectedRemovalCount: Int,
    val missingTargetInstallIds: Set<String>,
    val recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
    val ownershipByInstallId: Map<String, ModOwnershipManifest>,
    val persistedReviewedInstalls: Map<String, ModInstallPlan>,
    val recipesToPersist: Map<String, List<ModPlacementRecipe>>,
    val unmappedInstallCount: Int,
    val unmappedInstallNames: List<String>,
    val detectedGame: BethesdaGame?,
    val detectedPlugins: List<BethesdaPlugin>,
    val masterIssues: List<BethesdaPluginDependencyIssue>,
    val assetIssues: List<BethesdaPluginAssetIssue>,
)

internal data class ProfileOrderApplyResult(
    val errors: Int,
    val game: BethesdaGame?,
    val plugins: List<BethesdaPlugin>,
    val masterWarnings: List<BethesdaPluginDependencyIssue>,
    val assetReports: List<BethesdaPluginAssetIssue>,
    val disabledSkipped: Int,
)

internal data class ProfileOrderConflictCheck(
    val allConflicts: List<ModPlacementConflict>,
    val visibleConflicts: List<ModPlacementConflict>,
    val hasOverwriteRecipes: Boolean,
)

/** The mods checks look at (buildModDiagnosticsSnapshot): their conflicts, those without a placement, and the Bethesda plugins they deploy. */
internal data class ModDiagnosticsSnapshot(
    val conflicts: List<ModFileConflictReport>,
    val modsWithoutRecipes: Set<String>,
    val detectedGame: BethesdaGame?,
    val detectedPlugins: List<BethesdaPlugin>,
    val missingMasters: List<BethesdaPluginDependencyIssue>,
    val missingAssets: List<BethesdaPluginAssetIssue>,
)

internal fun isEnabledInProfile(install: ModInstall, enabledByInstallId: Map<String, Boolean>): Boolean = enabledByInstallId[install.installId] == true

/** An install whose files are imported and whole, so it can be deployed. */
internal fun canPlaceFiles(install: ModInstall): Boolean =
    install.status in setOf(ModInstallStatus.READY.name, ModInstallStatus.APPLIED.name, ModInstallStatus.DISABLED.name)

/** All deployed mods come off and go back when their shared files' order changes, or a deployed one is no longer configured. */
internal fun requiresManagedOverlayRebuild(
    configuredInstallIds: Set<String>,
    ownedInstallIds: Set<String>,
    transition: ModOverlayTransition,
): Boolean = transition.requiresRebuild

/** An install is (re)applied unless it is deployed as it should be. */
internal fun shouldApplyProfileInstall(
    install: ModInstall,
    alreadyOwned: Boolean,
    hasConflict: Boolean,
    assetReferencesChanged: Boolean,
    hasMissingTargets: Boolean,
): Boolean = !alreadyOwned || install.status != ModInstallStatus.APPLIED.name || hasConflict || assetReferencesChanged || hasMissingTargets

/** Plugins a collection orders go in its order, ahead of the rest, which keep theirs. */
internal fun applyCollectionPluginOrder(plugins: List<BethesdaPlugin>, collectionPluginOrder: List<String>): List<BethesdaPlugin> {
    if (collectionPluginOrder.isEmpty()) return plugins
    val rank = collectionPluginOrder.withIndex().associate { it.value.lowercase() to it.index }
    return plugins.sortedBy { rank[it.fileName.lowercase()] ?: Int.MAX_VALUE }
}
