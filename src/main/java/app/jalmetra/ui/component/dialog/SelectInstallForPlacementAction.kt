/*
 * Bundles the placement dialog's state into one callback that, given an install, passes the
 * install and every field to selectInstallForPlacement. The MutableState and SnapshotStateList
 * fields are the same holders the caller shares, so the callee can change what the dialog shows by
 * writing to them. The DAO, context, library item, game directory, Wine prefix and default draft
 * are fixed when the object is built.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModInstallPlan
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class SelectInstallForPlacementAction(
    private val selectedInstall: MutableState<ModInstall?>,
    private val placementApplyStatusMessage: MutableState<String?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val scope: CoroutineScope,
    private val configurationDraftLoaded: MutableState<Boolean>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val automaticOptionSelections: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val context: Context,
    private val placementChoice: MutableState<PlacementChoice>,
    private val libraryItem: LibraryItem,
    private val archiveEntries: MutableState<List<ModArchiveEntry>>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val selectedTab: MutableState<ManageModsTab>,
) : (ModInstall) -> Unit {
    /**
     * The install is the only value supplied per call, and it is passed last after all the
     * captured state.
     */
    override fun invoke(install: ModInstall) {
        selectInstallForPlacement(
            selectedInstall = selectedInstall,
            placementApplyStatusMessage = placementApplyStatusMessage,
            recipeDrafts = recipeDrafts,
            defaultDraft = defaultDraft,
            scope = scope,
            configurationDraftLoaded = configurationDraftLoaded,
            reviewedPlacementPlan = reviewedPlacementPlan,
            automaticOptionSelections = automaticOptionSelections,
            riskyAutomaticPlanApproved = riskyAutomaticPlanApproved,
            fomodSelectionDraft = fomodSelectionDraft,
            automaticPlacementResult = automaticPlacementResult,
            dao = dao,
            context = context,
            placementChoice = placementChoice,
            libraryItem = libraryItem,
            archiveEntries = archiveEntries,
            selectedFomodInstaller = selectedFomodInstaller,
            fomodEnvironment = fomodEnvironment,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix,
            selectedTab = selectedTab,
            install = install,
        )
    }
}
