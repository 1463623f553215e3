/*
 * Packages saveAndApply as a zero-argument callback, so a button can trigger saving and applying
 * the current placement without holding the dialog's state itself. Every state holder is passed as
 * a reference, so saveAndApply reads the values current at the moment of the click, and any writes
 * it makes land in the state the dialog renders.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ResolvedModTargetRoot
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Callback that saves and applies the current placement through
 * [saveAndApply] with the dialog's current state.
 */
internal class SaveAndApplyAction(
    private val context: Context,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val scope: CoroutineScope,
    private val selectedInstall: MutableState<ModInstall?>,
    private val roots: List<ResolvedModTargetRoot>,
    private val placementChoice: MutableState<PlacementChoice?>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val placementPlanPreview: MutableState<PlacementPlanPreview?>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val modApplyInProgress: MutableState<Boolean>,
    private val diagnosticsPaused: MutableState<Boolean>,
    private val placementApplyStatusMessage: MutableState<String>,
    private val loadingMessage: MutableState<String>,
    private val libraryItem: LibraryItem,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val dao: ModDao,
    private val pendingApply: MutableState<PendingApply?>,
    private val activeProfile: ModProfile?,
    private val selectedOwnership: MutableState<ModOwnershipManifest?>,
    private val selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    private val placementApplyFailure: MutableState<PlacementApplyFailure?>,
    private val lastPlacementDrafts: MutableState<List<RecipeDraft>?>,
    private val placementNeededInstallIds: MutableState<Set<String>>,
) : () -> Unit {
    // roots, libraryItem, gameRootDir, winePrefix and activeProfile are plain values captured at
    // construction. If the active profile or the resolved roots change, the action must be rebuilt
    // before saveAndApply will see the new values.
    override fun invoke() {
        // Arguments go by position and must follow saveAndApply's parameter order. Same-typed
        // neighbours still compile when swapped, for example selectedOwnership and
        // selectedPreviousOwnership, or the MutableState<Boolean> values modApplyInProgress,
        // diagnosticsPaused and riskyAutomaticPlanApproved. Reordering them here would silently
        // mix up the state.
        saveAndApply(
            context,
            recipeDrafts,
            scope,
            selectedInstall,
            roots,
            placementChoice,
            automaticPlacementResult,
            placementPlanPreview,
            reviewedPlacementPlan,
            selectedFomodInstaller,
            modApplyInProgress,
            diagnosticsPaused,
            placementApplyStatusMessage,
            loadingMessage,
            libraryItem,
            gameRootDir,
            winePrefix,
            riskyAutomaticPlanApproved,
            dao,
            pendingApply,
            activeProfile,
            selectedOwnership,
            selectedPreviousOwnership,
            placementApplyFailure,
            lastPlacementDrafts,
            placementNeededInstallIds,
        )
    }
}
