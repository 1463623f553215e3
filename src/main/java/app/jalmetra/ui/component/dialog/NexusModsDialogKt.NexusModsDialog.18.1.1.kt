package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementCandidate
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.ui.util.SnackbarManager

import kotlinx.coroutines.launch

@Composable
internal fun NexusModsDialog(
    onDismissRequest: () -> Unit,
) {
    fun prepareNewProfileName() {
        val prefix = context.getString(R.string.nexus_profile_name_prefix)
        pendingProfileNameEdit = PendingProfileNameEdit(
            null,
            nextProfileName(profiles, prefix),
        )
    }

    fun installSelectedMod(install: ModInstall) {
        scope.launch {
            installMod(context, install, gameRootDir, winePrefix)
            // Cleared only after installMod returns, so the selection stays set while the install
            // runs.
            selectedInstall = null
        }
    }

    fun applyPlacementChoice(choice: PlacementChoice) {
        // Any change to the drafts drops the status message and the reviewed plan. Only the FOMOD
        // and candidate paths set a plan, because there the drafts come straight from it.
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        // Taken before clearing so the custom choice can keep the drafts already being edited.
        val currentDrafts = recipeDrafts.toList()
        placementChoice = choice
        recipeDrafts.clear()
        val drafts = when (choice) {
            // With no automatic result, or an empty one, this falls back to a single default
            // draft, so the list never ends up empty.
            PlacementChoice.AUTOMATIC -> automaticPlacementResult
                ?.let { result ->
                    automaticDraftsFor(
                        result = result,
                        archiveName = libraryItem.name,
                        archiveEntries = archiveEntries,
                        default = defaultDraft,
                    )
                }
                .orEmpty()
                .ifEmpty { listOf(defaultDraft) }

            // Uses the first preset only. With no presets, it falls back to automatic drafts for
            // the archive.
            PlacementChoice.PRESET -> presetOptions.firstOrNull()?.drafts
                ?: automaticDraftsFor(libraryItem.name, archiveEntries, defaultDraft)

            PlacementChoice.LAST_USED -> lastPlacementDrafts.compatibleLastPlacementDrafts(
                archiveEntries = archiveEntries,
                default = defaultDraft,
            )

            // Keeps the drafts being edited, and builds automatic ones only when there were none.
            PlacementChoice.CUSTOM -> currentDrafts.ifEmpty {
                automaticDraftsFor(libraryItem.name, archiveEntries, defaultDraft)
            }
        }
        recipeDrafts.addAll(drafts)
    }

    fun useLastPlacement() {
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        placementChoice = PlacementChoice.LAST_USED
        recipeDrafts.clear()
        recipeDrafts.addAll(
            lastPlacementDrafts.compatibleLastPlacementDrafts(
                archiveEntries = archiveEntries,
                default = defaultDraft,
            ),
        )
    }

    fun usePresetDrafts(drafts: List<RecipeDraft>) {
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        placementChoice = PlacementChoice.PRESET
        recipeDrafts.clear()
        recipeDrafts.addAll(drafts)
    }

    fun replaceDraft(index: Int, draft: RecipeDraft) {
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        // index must lie within recipeDrafts.
        recipeDrafts[index] = draft
    }

    fun addDefaultDraft() {
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        recipeDrafts += defaultDraft
    }

    fun applyFomodDrafts(
        drafts: List<RecipeDraft>,
        plan: ModInstallPlan?,
        unsupportedCount: Int,
    ) {
        placementApplyStatusMessage = null
        placementChoice = PlacementChoice.CUSTOM
        reviewedPlacementPlan = plan
        recipeDrafts.clear()
        recipeDrafts.addAll(drafts)
        // A positive count means some FOMOD mappings still need manual placement.
        val unsupportedMessage = if (unsupportedCount > 0) {
            context.getString(
                R.string.nexus_fomod_mappings_need_manual_placement,
                unsupportedCount,
            )
        } else {
            context.getString(R.string.nexus_fomod_choices_added)
        }
        SnackbarManager.show(unsupportedMessage)
    }

    fun applyAutomaticCandidate(candidate: AutomaticPlacementCandidate) {
        placementApplyStatusMessage = null
        placementChoice = PlacementChoice.CUSTOM
        reviewedPlacementPlan = candidate.plan
        recipeDrafts.clear()
        // Wraps the one candidate as the only accepted result, so the drafts come from that
        // candidate alone.
        recipeDrafts.addAll(
            automaticDraftsFor(
                result = AutomaticPlacementResult(
                    accepted = listOf(candidate),
                    firstAccepted = candidate,
                ),
                archiveName = libraryItem.name,
                archiveEntries = archiveEntries,
                default = defaultDraft,
            ),
        )
    }

    fun resolveUnresolvedSources(unresolvedSources: List<String>) {
        placementApplyStatusMessage = null
        reviewedPlacementPlan = null
        placementChoice = PlacementChoice.CUSTOM
        // Reads a snapshot of the current drafts before clearing. Clearing first would pass an
        // empty list.
        val nextDrafts = draftsWithUnresolvedSources(
            drafts = recipeDrafts.toList(),
            unresolvedSources = unresolvedSources,
            default = defaultDraft,
        )
        recipeDrafts.clear()
        recipeDrafts.addAll(nextDrafts)
    }

    fun exportPlan(
        install: ModInstall,
        plan: ModInstallPlan,
    ) {
        exportPlacementPlan(
            scope = scope,
            context = context,
            install = install,
            plan = plan,
        )
    }

}
