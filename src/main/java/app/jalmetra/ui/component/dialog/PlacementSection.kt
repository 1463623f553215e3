/*
 * Draws the mod dialog's placement screen in Compose. It has a card for choosing how files are
 * placed, an optional FOMOD checklist, and a review card of editable recipe drafts with the
 * resulting plan, its conflicts and Apply. PlacementSection keeps no placement data of its own:
 * every edit leaves through a callback and comes back as new drafts, plan and flags from the
 * caller. Its only local state is which draft has a picker dialog open. FomodChoices keeps a state
 * map of ticked plugins per step and group, mirrors every change to the caller, and on its button
 * runs FomodRecipeGenerator over that map. updateFomodSelection holds the rules for changing one
 * group's ticks.
 */
package app.jalmetra.ui.component.dialog

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementCandidate
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodGroupType
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodPluginType
import app.jalmetra.mods.FomodRecipeGenerator
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipPlanDiffer
import app.jalmetra.mods.ModPlanChangeType
import app.jalmetra.mods.PlannedFileStatus
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingTextButton
import java.io.File

/** A profile's apply that waits on the user: the files it would write over, to confirm. */
internal data class PendingProfileApply(val conflictCount: Int)

/** Ticks or unticks [targetPluginKey] in its group, as the group's type allows. */
internal fun updateFomodSelection(
    selectedByGroup: SnapshotStateMap<String, Set<String>>,
    groupKey: String,
    groupType: FomodGroupType,
    allPluginKeys: Set<String>,
    targetPluginKey: String,
    checked: Boolean,
) {
    /**
     * Keys no longer among the group's plugins are dropped before the rule applies, so stale picks
     * never survive an edit.
     */
    val current = selectedByGroup[groupKey].orEmpty() intersect allPluginKeys
    selectedByGroup[groupKey] = when (groupType) {
        // Checking replaces the whole set. Unchecking returns the set unchanged, so the one chosen
        // plugin cannot be cleared, only swapped.
        FomodGroupType.SELECT_EXACTLY_ONE -> if (checked) setOf(targetPluginKey) else current
        // Checking replaces the set, as in exactly-one, but unchecking may leave the group empty.
        FomodGroupType.SELECT_AT_MOST_ONE -> if (checked) setOf(targetPluginKey) else current - targetPluginKey
        // Unchecking the last pick would leave nothing, so the old set is kept. For example, {a}
        // with a unchecked gives {} and falls back to {a}, while {a, b} with a unchecked gives
        // {b}.
        FomodGroupType.SELECT_AT_LEAST_ONE -> if (checked) current + targetPluginKey else (current - targetPluginKey).ifEmpty { current }
        FomodGroupType.SELECT_ANY -> if (checked) current + targetPluginKey else current - targetPluginKey
    }
}

/** A plugin's picture from the package, small; a tap shows it large. */
@Composable
internal fun FomodPluginImage(extractedRoot: File, imagePath: String, onOpen: (File) -> Unit) {
    // Package paths may use backslashes, so they are turned into forward slashes before being
    // resolved under the extracted root.
    val file = File(extractedRoot, imagePath.replace('\\', '/'))
    // Decoding runs once per file. A blank path, a missing file or a bitmap that fails to decode
    // all return early, so no button is drawn.
    val bitmap = remember(file) { if (imagePath.isBlank() || !file.isFile) null else BitmapFactory.decodeFile(file.path) } ?: return
    RingTextButton(onClick = { onOpen(file) }) { Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(48.dp)) }
}

/**
 * Maps each plugin type to its localized label. The when has a branch for every type, so adding a
 * type fails to compile until a label is given.
 */
@Composable
internal fun fomodPluginTypeLabel(type: FomodPluginType): String = stringResource(
    when (type) {
        FomodPluginType.REQUIRED -> R.string.fomod_required
        FomodPluginType.RECOMMENDED -> R.string.fomod_recommended
        FomodPluginType.OPTIONAL -> R.string.fomod_optional
        FomodPluginType.COULD_BE_USABLE -> R.string.fomod_could_be_usable
        FomodPluginType.NOT_USABLE -> R.string.fomod_not_usable
    },
)

/**
 * The Placement tab: how the selected mod's files are placed (automatically, by a preset, as last
 * time, or by hand), its FOMOD installer's choices, the plan they make, and Apply.
 */
@Composable
internal fun PlacementSection(
    install: ModInstall,
    archiveEntries: List<ModArchiveEntry>,
    fomodInstaller: FomodInstaller?,
    fomodEnvironment: FomodEnvironmentSnapshot?,
    defaultDraft: RecipeDraft,
    roots: List<ResolvedModTargetRoot>,
    recipeDrafts: List<RecipeDraft>,
    presetOptions: List<PlacementPresetOption>,
    automaticPlacement: AutomaticPlacementResult,
    automaticPlacementLoading: Boolean,
    automaticOptionSelections: Map<String, String>,
    onAutomaticOptionSelected: (String, String) -> Unit,
    riskyApproved: Boolean,
    onRiskyApprovedChange: (Boolean) -> Unit,
    previewPlan: ModInstallPlan?,
    fomodSelection: Map<String, Set<String>>,
    onFomodSelectionChange: (Map<String, Set<String>>) -> Unit,
    ownership: ModOwnershipManifest?,
    ownershipManifests: List<ModOwnershipManifest>,
    installNames: Map<String, String>,
    canRestorePrevious: Boolean,
    onRestorePrevious: () -> Unit,
    placementChoice: PlacementChoice,
    hasLastPlacement: Boolean,
    onPlacementChoice: (PlacementChoice) -> Unit,
    onCandidate: (AutomaticPlacementCandidate) -> Unit,
    onPreset: (List<RecipeDraft>) -> Unit,
    onUseLastPlacement: () -> Unit,
    onReplaceDrafts: (List<RecipeDraft>) -> Unit,
    onDraftChange: (Int, RecipeDraft) -> Unit,
    onAddDraft: () -> Unit,
    onRemoveDraft: (Int) -> Unit,
    onFomodDrafts: (List<RecipeDraft>, ModInstallPlan?, Int) -> Unit,
    statusMessage: String?,
    applyErrors: Map<String, String>,
    onExportPlan: (ModInstallPlan) -> Unit,
    onApply: () -> Unit,
) {
    // The first card picks the placement mode, automatic option groups, candidates and presets.
    ModsCard(install.modName) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // LAST_USED calls onUseLastPlacement instead of onPlacementChoice. Its button is
            // disabled when no last placement exists, and every button is disabled while its mode
            // is the current one.
            PlacementChoice.entries.forEach { choice ->
                RingTextButton(
                    onClick = { if (choice == PlacementChoice.LAST_USED) onUseLastPlacement() else onPlacementChoice(choice) },
                    enabled = choice != placementChoice && (choice != PlacementChoice.LAST_USED || hasLastPlacement),
                ) { Text(stringResource(placementChoiceLabel(choice))) }
            }
        }
        if (automaticPlacementLoading) Detail(stringResource(R.string.nexus_checking))
        // One row per option group. The option currently chosen in a group is disabled, and an
        // empty option is shown as "/".
        automaticPlacement.optionGroups.forEach { group ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                group.options.forEach { option ->
                    RingTextButton(onClick = { onAutomaticOptionSelected(group.id, option) }, enabled = automaticOptionSelections[group.id] != option) {
                        Text(option.ifEmpty { "/" })
                    }
                }
            }
        }
        if (placementChoice == PlacementChoice.AUTOMATIC) {
            // Only the first three candidates are offered. Each label pairs the source folder with
            // the target root of the plan's first file, or an empty root when the plan has no
            // files.
            automaticPlacement.candidates.take(3).forEach { candidate ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${candidate.sourceDirectory.ifEmpty { "/" }} → ${candidate.plan.files.firstOrNull()?.targetRoot.orEmpty()}", Modifier.weight(1f))
                    RingTextButton(onClick = { onCandidate(candidate) }) { Text(stringResource(R.string.nexus_use_this_folder)) }
                }
            }
        }
        // Each preset button hands its ready-made drafts to onPreset and is labelled with the
        // preset's target root and relative path.
        if (placementChoice == PlacementChoice.PRESET) {
            presetOptions.forEach { option ->
                RingTextButton(onClick = { onPreset(option.drafts) }) {
                    Text("${option.preset.targetRoot}/${option.preset.targetRelativePath}")
                }
            }
        }
    }
    // The FOMOD checklist appears only when the archive has an installer. A missing environment
    // snapshot is replaced by a default one.
    if (fomodInstaller != null) {
        FomodChoices(install, fomodInstaller, fomodEnvironment ?: FomodEnvironmentSnapshot(), defaultDraft, fomodSelection, onFomodSelectionChange, onFomodDrafts)
    }
    // Both states hold the index of the draft whose dialog is open, and null means closed. They
    // are indices into recipeDrafts, so they refer to the list as passed on each draw.
    val pickingFolderFor = remember { mutableStateOf<Int?>(null) }
    val browsingSourceFor = remember { mutableStateOf<Int?>(null) }
    // Picking a folder in the archive browser closes it and sets only that draft's source subpath.
    // Dismissing just closes it.
    browsingSourceFor.value?.let { index ->
        ArchiveBrowserDialog(archiveEntries, recipeDrafts[index].sourceSubpath, { browsingSourceFor.value = null }) {
            browsingSourceFor.value = null
            onDraftChange(index, recipeDrafts[index].copy(sourceSubpath = it))
        }
    }
    // The destination picker returns a whole draft, which replaces the one at the index.
    pickingFolderFor.value?.let { index ->
        ContainerDestinationPickerDialog(roots, installNames, install.installId, recipeDrafts[index], { pickingFolderFor.value = null }) {
            pickingFolderFor.value = null
            onDraftChange(index, it)
        }
    }
    ModsCard(stringResource(R.string.nexus_review_placement)) {
        // Each draft gets its own source field, archive browser, root buttons, target path field,
        // folder picker and, when more than one exists, a remove button. At least one draft
        // therefore always remains.
        recipeDrafts.forEachIndexed { index, draft ->
            OutlinedTextField(
                value = draft.sourceSubpath,
                onValueChange = { onDraftChange(index, draft.copy(sourceSubpath = it)) },
                label = { Text(stringResource(R.string.nexus_source_folder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            RingTextButton(onClick = { browsingSourceFor.value = index }) { Text(stringResource(R.string.nexus_browse_mod_files)) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                roots.forEach { root ->
                    RingTextButton(onClick = { onDraftChange(index, draft.copy(targetRoot = root.type.name)) }, enabled = draft.targetRoot != root.type.name) {
                        Text(root.type.name)
                    }
                }
            }
            OutlinedTextField(
                value = draft.targetRelativePath,
                onValueChange = { onDraftChange(index, draft.copy(targetRelativePath = it)) },
                label = { Text(stringResource(R.string.nexus_target_folder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            RingTextButton(onClick = { pickingFolderFor.value = index }) { Text(stringResource(R.string.nexus_choose_folder)) }
            if (recipeDrafts.size > 1) RingTextButton(onClick = { onRemoveDraft(index) }) { Text(stringResource(R.string.nexus_remove_recipe)) }
        }
        RingTextButton(onClick = onAddDraft) { Text(stringResource(R.string.nexus_add_recipe)) }
        // Planned files are counted without the unresolved ones. For example, a plan of 10 files
        // with 2 UNRESOLVED shows 8 planned and 2 unresolved.
        previewPlan?.let { plan ->
            val unresolved = plan.files.filter { it.status == PlannedFileStatus.UNRESOLVED }.map { it.sourceRelativePath }
            Detail(stringResource(R.string.nexus_placement_files_planned, plan.files.size - unresolved.size))
            if (unresolved.isNotEmpty()) {
                Detail(stringResource(R.string.nexus_placement_unresolved, unresolved.size), error = true)
                // Replaces the drafts with ones built from the current drafts, the unresolved
                // source paths and the default draft.
                RingTextButton(onClick = { onReplaceDrafts(draftsWithUnresolvedSources(recipeDrafts, unresolved, defaultDraft)) }) {
                    Text(stringResource(R.string.nexus_place_unresolved))
                }
            }
            // The approval checkbox appears only when the plan touches a risky root. Its state
            // lives with the caller.
            if (plan.riskyRoot) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = riskyApproved, onCheckedChange = onRiskyApprovedChange)
                    Text(stringResource(R.string.nexus_approve_risky_root))
                }
            }
        }
        // Shown whenever the mod has a deployment record, even with no preview plan.
        ownership?.let { Detail(stringResource(R.string.nexus_deployed_files, it.files.size)) }
        // A mod already in the game: what placing it by this plan changes.
        if (ownership != null && previewPlan != null) {
            // Counts the added, moved, changed and stale files between what is deployed and what
            // this plan would write.
            val diff = ModOwnershipPlanDiffer.compare(ownership, previewPlan)
            Detail(
                stringResource(
                    R.string.nexus_plan_changes, diff.count(ModPlanChangeType.ADDED), diff.count(ModPlanChangeType.MOVED),
                    diff.count(ModPlanChangeType.CHANGED), diff.count(ModPlanChangeType.STALE),
                ),
            )
        }
        // Other mods' records that own a file this placement writes.
        val targets = previewPlan?.files.orEmpty().map { "${it.targetRoot}/${it.targetRelativePath}".lowercase() }.toSet()
        // Target keys are "root/path" in lower case, so "DATA/Tex/a.dds" matches "data/tex/A.dds".
        // This install's own record is skipped. Each other record sharing at least one target is
        // listed once, by its display name or else its install id.
        ownershipManifests.filter { it.installId != install.installId }
            .filter { manifest -> manifest.files.any { "${it.targetRoot}/${it.targetRelativePath}".lowercase() in targets } }
            .forEach { Detail(stringResource(R.string.nexus_conflict_owner, installNames[it.installId] ?: it.installId)) }
        // Offered only when the caller reports an earlier deployment to restore.
        if (canRestorePrevious) RingTextButton(onClick = onRestorePrevious) { Text(stringResource(R.string.nexus_restore_previous_deployment)) }
        statusMessage?.let { Detail(it, error = true) }
        // Each failed path from the last apply is listed as "path: error".
        applyErrors.forEach { (path, error) -> Detail("$path: $error", error = true) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Export appears only when a plan exists, while Apply is always shown and enabled.
            previewPlan?.let { plan -> RingTextButton(onClick = { onExportPlan(plan) }) { Text(stringResource(R.string.nexus_export_plan)) } }
            RingTextButton(onClick = onApply) { Text(stringResource(R.string.nexus_apply_placement)) }
        }
    }
}

/**
 * Returns a string resource id rather than text, so PlacementSection resolves it with
 * stringResource.
 */
private fun placementChoiceLabel(choice: PlacementChoice): Int = when (choice) {
    PlacementChoice.AUTOMATIC -> R.string.nexus_placement_automatic
    PlacementChoice.PRESET -> R.string.nexus_placement_preset
    PlacementChoice.LAST_USED -> R.string.nexus_placement_last_used
    PlacementChoice.CUSTOM -> R.string.nexus_placement_custom
}

/** The FOMOD installer's steps, each group a checklist, and the button that turns the choices into the placement. */
@Composable
private fun FomodChoices(
    install: ModInstall,
    installer: FomodInstaller,
    environment: FomodEnvironmentSnapshot,
    defaultDraft: RecipeDraft,
    selection: Map<String, Set<String>>,
    onSelectionChange: (Map<String, Set<String>>) -> Unit,
    onFomodDrafts: (List<RecipeDraft>, ModInstallPlan?, Int) -> Unit,
) {
    // Plugin images and the recipe generator both resolve package paths under this folder.
    val extractedRoot = File(install.extractedPath)
    // The local map is seeded from the caller's selection once per install id. Later changes to
    // the selection argument do not reseed it unless the install changes.
    val selectedByGroup = remember(install.installId) { mutableStateMapOf<String, Set<String>>().apply { putAll(selection) } }
    // Holds the file whose large picture is shown below the steps. It is passed into each group so
    // a tapped image can set it.
    val previewImage: MutableState<File?> = remember { mutableStateOf(null) }
    // Sends an immutable copy of the map to the caller on every change made to it. Copying keeps
    // the caller from holding the live state map.
    LaunchedEffect(selectedByGroup) { snapshotFlow { selectedByGroup.toMap() }.collect(onSelectionChange) }
    // Falls back to the mod's name when the installer gives a blank module name.
    ModsCard(installer.moduleName.ifBlank { install.modName }) {
        installer.steps.forEachIndexed { stepIndex, step ->
            Text(step.name)
            // Each group's key comes from its step and group index through
            // FomodRecipeGenerator.groupKey, the same map keys the generator reads the selection
            // by. FomodGroupContent's result is invoked at once.
            step.groups.forEachIndexed { groupIndex, group ->
                FomodGroupContent(
                    group, stepIndex, groupIndex, selectedByGroup, FomodRecipeGenerator.groupKey(stepIndex, groupIndex),
                    emptyMap(), environment, extractedRoot, previewImage,
                )()
            }
        }
        // The large picture is decoded once per file, and nothing is drawn if decoding fails.
        previewImage.value?.let { file ->
            remember(file) { BitmapFactory.decodeFile(file.path) }?.let { Image(it.asImageBitmap(), contentDescription = null) }
        }
        // Builds the plan from a copy of the current ticks, with the default draft's root and path
        // as the target. It then hands the caller that single default draft, the plan and the
        // count of unsupported items.
        RingTextButton(onClick = {
            val result = FomodRecipeGenerator.generate(
                installer, extractedRoot, selectedByGroup.toMap(), environment, defaultDraft.targetRoot, defaultDraft.targetRelativePath,
            )
            onFomodDrafts(listOf(defaultDraft), result.plan, result.unsupportedCount)
        }) { Text(stringResource(R.string.nexus_use_fomod_choices)) }
    }
}
