/*
 * Holds the Placement-tab actions of the mod dialog; each function takes the dialog's Compose
 * state holders as parameters and writes into them. Selecting an install loads its archive
 * listing, FOMOD data and saved drafts on a coroutine. The choice handlers then refill
 * recipeDrafts from the automatic planner, a preset, the last-used placement or the user's own
 * rows. Most edits go through resetPlacement, which drops the reviewed plan; the FOMOD and
 * candidate handlers set a plan instead. applyPlacement either parks conflicts in pendingApply or
 * deploys through deployInProfile, as do adoptDeployment and restorePreviousDeployment.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementCandidate
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.LocalModSourceType
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModMaterializer
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModPlacementPreset
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusAuthState
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.WindowsPathIdentity
import app.jalmetra.mods.adoptHistoricalDeployment
import app.jalmetra.mods.applyInstall
import app.jalmetra.mods.reviewedPlanOrNull
import app.jalmetra.ui.util.SnackbarManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens [install] on the Placement tab: its archive's files, its FOMOD installer and its saved placement, or an automatic one. */
internal fun selectInstallForPlacement(
    selectedInstall: MutableState<ModInstall?>,
    placementApplyStatusMessage: MutableState<String?>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    scope: CoroutineScope,
    configurationDraftLoaded: MutableState<Boolean>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    automaticOptionSelections: MutableState<Map<String, String>>,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    dao: ModDao,
    context: Context,
    placementChoice: MutableState<PlacementChoice>,
    libraryItem: LibraryItem,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    gameRootDir: File,
    winePrefix: String,
    selectedTab: MutableState<ManageModsTab>,
    install: ModInstall,
) {
    // These run at once, before any loading, so the tab switches straight away and nothing from
    // the previous install (automatic result, status message, reviewed plan) stays on screen or
    // can be applied to this one; configurationDraftLoaded stays false until the coroutine has
    // filled the drafts.
    selectedInstall.value = install
    automaticPlacementResult.value = null
    placementApplyStatusMessage.value = null
    reviewedPlacementPlan.value = null
    configurationDraftLoaded.value = false
    selectedTab.value = ManageModsTab.PLACEMENT
    scope.launch {
        val (entries, fomod, environment) = refreshEntries(install, libraryItem, gameRootDir, winePrefix)
        // The user may pick another install while the archive is read, so the selection is checked
        // after each suspension; without the check a late result would overwrite the newer
        // install's entries and drafts.
        if (selectedInstall.value?.installId != install.installId) return@launch
        archiveEntries.value = entries
        selectedFomodInstaller.value = fomod
        fomodEnvironment.value = environment
        // The second value is the saved dialog state; it restores the planner options, the
        // risky-target approval and the FOMOD picks before the drafts are chosen.
        val (recipes, saved) = loadRecipes(dao, install, context)
        if (selectedInstall.value?.installId != install.installId) return@launch
        automaticOptionSelections.value = saved.automaticPlacementOptions
        riskyAutomaticPlanApproved.value = saved.riskyTargetsApproved
        // The saved picks are lists; the draft state holds sets, so duplicates collapse here.
        fomodSelectionDraft.value = saved.fomodSelections.mapValues { it.value.toSet() }
        // The draft left in the dialog comes first, then the applied recipes, then an automatic placement.
        val drafts = saved.recipes.map { RecipeDraft.from(it.toRecipe(install.installId)) }
            .ifEmpty { recipes.map(RecipeDraft::from) }
        // The saved choice is matched by its enum name. A missing or unknown name falls back by
        // the drafts: none gives AUTOMATIC, any gives CUSTOM, e.g. no saved choice and one applied
        // recipe yields CUSTOM.
        placementChoice.value = PlacementChoice.entries.firstOrNull { it.name == saved.placementChoice }
            ?: if (drafts.isEmpty()) PlacementChoice.AUTOMATIC else PlacementChoice.CUSTOM
        // Cleared first so the loaded drafts replace the previous install's rows instead of being
        // appended to them.
        recipeDrafts.clear()
        // An automatic placement comes from the dialog's planner, which knows the game's folders, once this is loaded.
        recipeDrafts.addAll(drafts.ifEmpty { if (placementChoice.value == PlacementChoice.AUTOMATIC) emptyList() else listOf(defaultDraft) })
        // Raised only after every value above is written, so code waiting on this flag sees a
        // complete configuration.
        configurationDraftLoaded.value = true
    }
}

/** The recipes that put the recommended candidate's files where its plan does; none without one. */
internal fun automaticDraftsFor(
    result: AutomaticPlacementResult,
    archiveName: String,
    archiveEntries: List<ModArchiveEntry>,
    default: RecipeDraft,
): List<RecipeDraft> {
    // With no recommended candidate there is nothing to derive a recipe from, so the caller's
    // fallback applies.
    val candidate = result.recommended ?: return emptyList()
    // The recipe is derived from the plan's first file alone; a plan with no files gives no
    // recipe.
    val file = candidate.plan.files.firstOrNull() ?: return emptyList()
    // The part of the file's path below the candidate's source folder, e.g. source folder "Data"
    // and source path "Data/meshes/a.nif" give "meshes/a.nif"; with an empty source folder the
    // whole path is used.
    val inner = if (candidate.sourceDirectory.isEmpty()) file.sourceRelativePath else file.sourceRelativePath.removePrefix(candidate.sourceDirectory + "/")
    // Removing that inner part from the target path leaves the target folder: target
    // "Data/meshes/a.nif" minus "meshes/a.nif" is "Data/", trimmed to "Data". If the target does
    // not end with the inner part, it is kept whole. The source folder is not included and no
    // segments are stripped, so the folder's contents map onto that target folder.
    return listOf(
        default.copy(
            sourceSubpath = candidate.sourceDirectory,
            targetRoot = file.targetRoot,
            targetRelativePath = file.targetRelativePath.removeSuffix(inner).trimEnd('/'),
            includeSourceDirectory = false,
            stripPrefixSegments = 0,
        ),
    )
}

/** The automatic placement of [archiveEntries] for the game [archiveName], with no option picked. */
internal fun automaticDraftsFor(archiveName: String, archiveEntries: List<ModArchiveEntry>, default: RecipeDraft): List<RecipeDraft> =
    automaticDraftsFor(AutomaticPlacementPlanner.plan(archiveName, archiveEntries, emptyMap(), null), archiveName, archiveEntries, default)
        .ifEmpty { listOf(default) }

/** The last placement used in this game, less the recipes whose source this archive lacks. */
internal fun List<RecipeDraft>.compatibleLastPlacementDrafts(archiveEntries: List<ModArchiveEntry>, default: RecipeDraft): List<RecipeDraft> =
    filter { draft ->
        draft.sourceSubpath.isEmpty() || archiveEntries.any { it.path.trim('/') == draft.sourceSubpath || it.path.startsWith(draft.sourceSubpath.trimEnd('/') + "/") }
    }.ifEmpty { listOf(default) }

/** [drafts] with a recipe of its own (the default target) for each source the plan left unplaced. */
internal fun draftsWithUnresolvedSources(drafts: List<RecipeDraft>, unresolvedSources: List<String>, default: RecipeDraft): List<RecipeDraft> =
    drafts + unresolvedSources.filter { source -> drafts.none { it.sourceSubpath == source } }.map { default.copy(sourceSubpath = it) }

/** The archive's single top folder, when everything sits in one. */
private fun wrappingFolder(entries: List<ModArchiveEntry>): String {
    // The first segment of each entry's path, with leading and trailing slashes removed.
    val tops = entries.map { it.path.trim('/').substringBefore('/') }.toSet()
    // Returned only when there is a single such segment and some entry lies below it, so a lone
    // root file does not count as a folder: "Mod/a.esp" and "Mod/textures/" give "Mod", while
    // "a.esp" and "b.esp" give "".
    return tops.singleOrNull()?.takeIf { top -> entries.any { it.path.trim('/').startsWith("$top/") } }.orEmpty()
}

/** The game's usual mod folders, each as the recipe that puts the archive's contents there. */
internal fun placementPresetOptions(gameName: String, entries: List<ModArchiveEntry>, defaultDraft: RecipeDraft): List<PlacementPresetOption> {
    // Each preset takes the wrapping folder as its source subpath, or the archive root when there
    // is none.
    val source = wrappingFolder(entries)
    // Candidates are the dialog's default target, the game folder itself and, for a game
    // BethesdaPluginManager recognises by name, its data folder; distinct drops repeats, such as a
    // default that already equals the game folder.
    val presets = listOfNotNull(
        ModPlacementPreset(defaultDraft.targetRoot, defaultDraft.targetRelativePath),
        ModPlacementPreset(ModMaterializer.GAME_DIR, ""),
        BethesdaPluginManager.detectGame(gameName)?.let { ModPlacementPreset(ModMaterializer.GAME_DIR, it.dataDirName) },
    ).distinct()
    // Each preset becomes an option holding exactly one recipe built from the default draft.
    return presets.map { preset ->
        PlacementPresetOption(preset, listOf(defaultDraft.copy(sourceSubpath = source, targetRoot = preset.targetRoot, targetRelativePath = preset.targetRelativePath)))
    }
}

/**
 * Clears the status message and the reviewed plan; called before a recipe change so a plan
 * reviewed for the old recipes is never applied with the new ones.
 */
private fun resetPlacement(placementApplyStatusMessage: MutableState<String?>, reviewedPlacementPlan: MutableState<ModInstallPlan?>) {
    placementApplyStatusMessage.value = null
    reviewedPlacementPlan.value = null
}

/** Switches how the placement is chosen and fills the recipes that way. */
internal fun selectPlacementChoice(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    presetOptions: List<PlacementPresetOption>,
    libraryItem: LibraryItem,
    defaultDraft: RecipeDraft,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    placementChoice: MutableState<PlacementChoice>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    lastPlacementDrafts: MutableState<List<RecipeDraft>>,
    choice: PlacementChoice,
) {
    // The reviewed plan is dropped because the drafts are about to be rebuilt.
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    // Taken before clearing so the custom choice can keep the drafts already being edited.
    val currentDrafts = recipeDrafts.toList()
    // Cleared only after the copy above, so CUSTOM can still restore it.
    placementChoice.value = choice
    recipeDrafts.clear()
    val entries = archiveEntries.value
    // AUTOMATIC uses the stored planner result, falling back to the default row when there is none
    // or it has no recommendation; PRESET takes the first preset or, without presets, runs the
    // planner with no options picked; LAST_USED keeps only recipes whose source this archive has;
    // CUSTOM keeps the current rows, or plans automatically when there were none.
    val drafts = when (choice) {
        PlacementChoice.AUTOMATIC -> automaticPlacementResult.value
            ?.let { automaticDraftsFor(it, libraryItem.name, entries, defaultDraft) }
            .orEmpty()
            .ifEmpty { listOf(defaultDraft) }
        PlacementChoice.PRESET -> presetOptions.firstOrNull()?.drafts ?: automaticDraftsFor(libraryItem.name, entries, defaultDraft)
        PlacementChoice.LAST_USED -> lastPlacementDrafts.value.compatibleLastPlacementDrafts(entries, defaultDraft)
        PlacementChoice.CUSTOM -> currentDrafts.ifEmpty { automaticDraftsFor(libraryItem.name, entries, defaultDraft) }
    }
    recipeDrafts.addAll(drafts)
}

/**
 * Puts the last placement used in this game back as the recipes, dropping rows whose source this
 * archive lacks and falling back to the default row if none remain.
 */
internal fun restoreLastPlacementDrafts(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    placementChoice: MutableState<PlacementChoice>,
    lastPlacementDrafts: MutableState<List<RecipeDraft>>,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
) {
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    placementChoice.value = PlacementChoice.LAST_USED
    recipeDrafts.clear()
    // For example a last-used row with source "Mod" is kept when the archive holds "Mod/a.esp",
    // and dropped when it holds only "Other/a.esp"; a row with an empty source is always kept.
    recipeDrafts.addAll(lastPlacementDrafts.value.compatibleLastPlacementDrafts(archiveEntries.value, defaultDraft))
}

/**
 * Puts a preset's recipes in place and marks the choice as PRESET; an empty list leaves one
 * default row, so the tab never ends up with no recipe.
 */
internal fun applyPresetDrafts(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    placementChoice: MutableState<PlacementChoice>,
    drafts: List<RecipeDraft>,
) {
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    placementChoice.value = PlacementChoice.PRESET
    recipeDrafts.clear()
    recipeDrafts.addAll(drafts.ifEmpty { listOf(defaultDraft) })
}

/** Puts [drafts] (the recipes with the plan's unplaced sources added) in place of the recipes. */
internal fun replaceRecipeDrafts(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    placementChoice: MutableState<PlacementChoice>,
    drafts: List<RecipeDraft>,
) {
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    // Marked CUSTOM since the rows now differ from what any automatic or preset choice would give.
    placementChoice.value = PlacementChoice.CUSTOM
    recipeDrafts.clear()
    recipeDrafts.addAll(drafts)
}

/**
 * Replaces the row at [index] with [draft]; index must lie within the list, or the list's set
 * throws.
 */
internal fun updateRecipeDraft(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    index: Int,
    draft: RecipeDraft,
) {
    // Any row edit invalidates the reviewed plan and clears the status message first.
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    recipeDrafts[index] = draft
}

/**
 * Appends the default row as a new recipe, again dropping the reviewed plan first.
 */
internal fun addRecipeDraft(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    placementApplyStatusMessage: MutableState<String?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
) {
    resetPlacement(placementApplyStatusMessage, reviewedPlacementPlan)
    recipeDrafts += defaultDraft
}

/** Takes the FOMOD choices' recipes and plan. */
internal fun applyPlanToDrafts(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    context: Context,
    placementApplyStatusMessage: MutableState<String?>,
    placementChoice: MutableState<PlacementChoice>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    drafts: List<RecipeDraft>,
    plan: ModInstallPlan?,
    unsupportedCount: Int,
) {
    // Unlike resetPlacement this keeps a plan: the FOMOD plan becomes the reviewed one, so
    // applyPlacement deploys through it.
    placementApplyStatusMessage.value = null
    placementChoice.value = PlacementChoice.CUSTOM
    reviewedPlacementPlan.value = plan
    recipeDrafts.clear()
    recipeDrafts.addAll(drafts)
    // When some FOMOD mappings could not be turned into recipes, the message gives their count so
    // the user places them by hand.
    SnackbarManager.show(
        if (unsupportedCount > 0) {
            context.getString(R.string.nexus_fomod_mappings_need_manual_placement, unsupportedCount)
        } else {
            context.getString(R.string.nexus_fomod_choices_added)
        },
    )
}

/**
 * Uses one planner candidate the user picked: its plan becomes the reviewed plan and the recipes
 * are derived from it alone.
 */
internal fun applyAutomaticCandidate(
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    libraryItem: LibraryItem,
    defaultDraft: RecipeDraft,
    placementApplyStatusMessage: MutableState<String?>,
    placementChoice: MutableState<PlacementChoice>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    candidate: AutomaticPlacementCandidate,
) {
    placementApplyStatusMessage.value = null
    placementChoice.value = PlacementChoice.CUSTOM
    // Set before the drafts are rebuilt, and not reset afterwards, so the candidate's plan goes
    // with the recipes derived from it.
    reviewedPlacementPlan.value = candidate.plan
    recipeDrafts.clear()
    // Wraps the one candidate as the only recommended result, so the drafts come from that
    // candidate alone.
    recipeDrafts.addAll(
        automaticDraftsFor(AutomaticPlacementResult(listOf(candidate), candidate), libraryItem.name, archiveEntries.value, defaultDraft),
    )
}

/** Shares the plan as text: each file and where it goes. */
internal fun exportPlacementPlan(install: ModInstall, scope: CoroutineScope, context: Context, plan: ModInstallPlan) {
    // The first line is the mod's name, then one line per planned file: its source path, an arrow,
    // then its target root and target path joined by a slash.
    val text = (listOf(install.modName) + plan.files.map { "${it.sourceRelativePath} -> ${it.targetRoot}/${it.targetRelativePath}" }).joinToString("\n")
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, install.modName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Saves the recipes and deploys the selected mod with them (through the reviewed plan when there
 * is one). Files that would overwrite the game's first wait for the user's confirmation in [pendingApply].
 */
internal fun applyPlacement(
    context: Context,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    scope: CoroutineScope,
    selectedInstall: MutableState<ModInstall?>,
    roots: List<ResolvedModTargetRoot>,
    placementChoice: MutableState<PlacementChoice>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    placementPlanPreview: MutableState<PlacementPlanPreview?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    modApplyInProgress: MutableState<Boolean>,
    diagnosticsPaused: MutableState<Boolean>,
    placementApplyStatusMessage: MutableState<String?>,
    loadingMessage: MutableState<String?>,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    dao: ModDao,
    pendingApply: MutableState<PendingApply?>,
    activeProfile: ModProfile?,
    selectedOwnership: MutableState<ModOwnershipManifest?>,
    selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    placementApplyFailure: MutableState<PlacementApplyFailure?>,
    lastPlacementDrafts: MutableState<List<RecipeDraft>>,
    placementNeededInstallIds: MutableState<Set<String>>,
    allowOverwrite: Boolean = false,
) {
    // Nothing happens without a selected install.
    val install = selectedInstall.value ?: return
    // Recipes are fixed here, before the coroutine, so edits made during the deploy do not change
    // what is saved and applied.
    val recipes = recipeDrafts.map { it.toRecipe(install.installId) }
    // The user's risky-target approval is applied to the reviewed plan; a plan still incomplete
    // after that stops the apply with a prompt to review.
    val reviewed = reviewedPlacementPlan.value?.withRiskyRootApproval(riskyAutomaticPlanApproved.value)
    if (reviewed != null && !reviewed.isComplete()) {
        placementApplyStatusMessage.value = context.getString(R.string.nexus_review_placement)
        return
    }
    scope.launch {
        var overwrite = allowOverwrite
        // Skipped when the caller already allowed overwriting, so the conflict scan runs only on
        // the first attempt.
        if (!allowOverwrite) {
            // The mod's own files from its deployment are no game files: placing them again asks nothing.
            val own = ModOwnershipStore.read(NexusModManager.cacheRoot(context, install.appId), install.installId)
                ?.let(ModOwnershipStore::ownTargets).orEmpty()
            // Conflicts are split by whether the target, as a Windows path key, is in this mod's
            // own ownership record; e.g. three conflicts with two of them owned leave one foreign
            // conflict.
            val (ownFiles, conflicts) = ModMaterializer.scanConflicts(install, recipes, gameRootDir, winePrefix, reviewed)
                .partition { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in own }
            // Any foreign conflict parks the whole apply in pendingApply, with the recipes and
            // plan, and deploys nothing.
            if (conflicts.isNotEmpty()) {
                pendingApply.value = PendingApply(install, recipes, conflicts, reviewed)
                return@launch
            }
            // With only the mod's own files in the way, overwriting is turned on without asking;
            // with no conflicts at all it stays off.
            overwrite = ownFiles.isNotEmpty()
        }
        // The recipes are stored before the deploy, so they stay saved even when the deploy
        // reports errors.
        deployInProfile(modApplyInProgress, diagnosticsPaused, loadingMessage, dao, libraryItem, activeProfile, install) { profileId, priority ->
            dao.replaceRecipes(install.installId, recipes)
            val result = NexusModManager.applyInstall(
                context, install, recipes, gameRootDir, winePrefix, overwrite, true, false, profileId, priority, reviewed,
            )
            // On success the stored failure and this install's placement-needed mark are cleared,
            // the rows become the game's last-used placement, and both ownership records are
            // reread so the tab shows the new deployment.
            if (result.errors.isEmpty()) {
                placementApplyFailure.value = null
                placementNeededInstallIds.value -= install.installId
                lastPlacementDrafts.value = recipeDrafts.toList()
                val (current, previous) = readOwnershipManifests(context, install)
                selectedOwnership.value = current
                selectedPreviousOwnership.value = previous
                placementApplyStatusMessage.value = null
                SnackbarManager.show(context.getString(R.string.nexus_mods_applied, install.modName))
            } else {
                // On failure the errors are kept for display and the status shows their count;
                // recipes saved above are not rolled back.
                placementApplyFailure.value = PlacementApplyFailure(install.installId, install.modName, result.errors)
                placementApplyStatusMessage.value = context.getString(R.string.nexus_apply_failed, result.errors.size)
            }
        }
    }
}

/** Runs [deploy] of [install] with the dialog's busy flags up, in the active profile (made when there is none) at the mod's priority. */
private suspend fun deployInProfile(
    modApplyInProgress: MutableState<Boolean>,
    diagnosticsPaused: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    dao: ModDao,
    libraryItem: LibraryItem,
    activeProfile: ModProfile?,
    install: ModInstall,
    deploy: suspend (profileId: String, priority: Int) -> Unit,
) {
    // The busy flags go up before any profile work and come down in finally, so an exception in
    // deploy never leaves the dialog stuck busy or diagnostics paused.
    modApplyInProgress.value = true
    diagnosticsPaused.value = true
    loadingMessage.value = install.modName
    try {
        // With no active profile passed in, the manager provides one for this game.
        val profile = activeProfile ?: ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
        // The install's state in that profile gives its priority; without a state the deploy uses
        // 0.
        val state = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).firstOrNull()
        deploy(profile.profileId, state?.priority ?: 0)
    } finally {
        loadingMessage.value = null
        diagnosticsPaused.value = false
        modApplyInProgress.value = false
    }
}

/** Takes the files an older deploy of the mod left in the game as its own (a record of them), without writing the game's files. */
internal fun adoptDeployment(
    scope: CoroutineScope,
    installs: State<List<ModInstall>>,
    modApplyInProgress: MutableState<Boolean>,
    profileApplyInProgress: MutableState<Boolean>,
    context: Context,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
    diagnosticsPaused: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    healthReport: MutableState<ModHealthReport?>,
    installId: String,
) {
    // An unknown id does nothing.
    val install = installs.value.firstOrNull { it.installId == installId } ?: return
    // Nothing starts while a mod or profile apply is in progress.
    if (modApplyInProgress.value || profileApplyInProgress.value) return
    scope.launch {
        deployInProfile(modApplyInProgress, diagnosticsPaused, loadingMessage, dao, libraryItem, activeProfile, install) { profileId, priority ->
            val result = NexusModManager.adoptHistoricalDeployment(
                context, install, dao.getRecipesForInstall(installId), gameRootDir, winePrefix, profileId, priority,
            )
            // Nothing is taken over when a file is missing or changed: the first reason shows.
            result.errors.values.firstOrNull()?.let(SnackbarManager::show)
            // The health report is recomputed after the adoption, whatever its result.
            healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
        }
    }
}

/** Takes the mod's current deployment out and puts back the one before it (its previous ownership record's plan). */
internal fun restorePreviousDeployment(
    scope: CoroutineScope,
    installs: State<List<ModInstall>>,
    modApplyInProgress: MutableState<Boolean>,
    profileApplyInProgress: MutableState<Boolean>,
    context: Context,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
    diagnosticsPaused: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    selectedInstall: MutableState<ModInstall?>,
    selectedOwnership: MutableState<ModOwnershipManifest?>,
    selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    healthReport: MutableState<ModHealthReport?>,
    installId: String,
) {
    // An unknown id, or a mod or profile apply in progress, does nothing.
    val install = installs.value.firstOrNull { it.installId == installId } ?: return
    if (modApplyInProgress.value || profileApplyInProgress.value) return
    scope.launch {
        // The previous ownership record must yield a plan; with no previous record or no plan in
        // it, nothing is removed or deployed.
        val previousPlan = readOwnershipManifests(context, install).second?.let(::reviewedPlanOrNull) ?: return@launch
        deployInProfile(modApplyInProgress, diagnosticsPaused, loadingMessage, dao, libraryItem, activeProfile, install) { profileId, priority ->
            NexusModManager.disableInstall(context, install, true, gameRootDir, winePrefix)
            // Taken out just now, the install is passed as DISABLED, so the deploy marks it APPLIED again.
            val result = NexusModManager.applyInstall(
                context, install.copy(status = "DISABLED"), dao.getRecipesForInstall(installId), gameRootDir, winePrefix, true, false, false, profileId, priority, previousPlan,
            )
            // The dialog's ownership view and reviewed plan are refreshed only if this install is
            // still the selected one, so another selection's state is left alone.
            if (selectedInstall.value?.installId == installId) {
                val (current, previous) = readOwnershipManifests(context, install)
                selectedOwnership.value = current
                selectedPreviousOwnership.value = previous
                reviewedPlacementPlan.value = null
            }
            // Errors show only as a count; the current deployment stays taken out.
            if (result.errors.isNotEmpty()) SnackbarManager.show(context.getString(R.string.nexus_apply_failed, result.errors.size))
            // The health report is recomputed only if one is already on screen.
            if (healthReport.value != null) healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
        }
    }
}

/** Imports a mod again: a local one from a source the user picks again, a Nexus one from its file. */
internal fun reimportInstall(
    libraryItem: LibraryItem,
    context: Context,
    scope: CoroutineScope,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<ModImportProgress?>,
    selectedInstall: MutableState<ModInstall?>,
    selectedTab: MutableState<ManageModsTab>,
    placementChoice: MutableState<PlacementChoice>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    configurationDraftLoaded: MutableState<Boolean>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    automaticOptionSelections: MutableState<Map<String, String>>,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    dao: ModDao,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    gameRootDir: File,
    winePrefix: String,
    localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    localImportRetryInstallId: MutableState<String?>,
    nexusAuthState: State<NexusAuthState>,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    apiClient: NexusApiClient,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    install: ModInstall,
) {
    // A locally imported mod is reimported by asking the user for its source again; the install id
    // is kept so the picker's result is tied to this install.
    val localType = LocalModSourceType.fromInstallSource(install.source)
    if (localType != null) {
        localImportRetryInstallId.value = install.installId
        launchLocalSourcePicker(localArchiveLauncher, localFilesLauncher, localFolderLauncher, localImportRetryInstallId, localType)
        return
    }
    // A Nexus mod needs its game domain and mod id, otherwise nothing happens; the file id is
    // passed when known so the same file can be fetched.
    val domain = install.nexusGameDomain ?: return
    val modId = install.nexusModId ?: return
    importFromNexusReference(
        context, scope, nexusAuthState, NexusModReference(domain, modId.toLong(), install.nexusFileId?.toLong()), apiClient,
        loadingMessage, pendingFileSelection, selectedTab, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage,
    )
}
