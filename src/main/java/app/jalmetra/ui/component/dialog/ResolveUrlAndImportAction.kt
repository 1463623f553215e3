/*
 * Bundles what a Nexus URL import needs into a no-argument callable: Compose state holders for the
 * URL, loading message, progress and pending selections, the placement and FOMOD drafts, an API
 * client, a mod DAO, the library item and game paths. Invoking it passes each captured value
 * unchanged to resolveUrlAndImport, so the object can go anywhere a () -> Unit is expected. State
 * is shared by reference, so whatever the callee writes into these holders is seen by whoever else
 * holds them.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusAuthState
import app.jalmetra.mods.NexusModReference
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Construction does no work; every parameter is only stored. The mutable holders, the
 * SnapshotStateList and the waiter map are kept as references, so the callee sees their contents
 * as they are when invoke runs. Plain values such as the two message strings, defaultDraft,
 * gameRootDir and winePrefix are fixed when the object is built.
 */
private class ResolveUrlAndImportAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val nexusAuthState: State<NexusAuthState>,
    private val nexusUrl: MutableState<String>,
    private val apiClient: NexusApiClient,
    private val loadingMessage: MutableState<String?>,
    private val progress: MutableFloatState,
    private val importProgress: MutableState<ModImportProgress?>,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    private val selectedTab: MutableState<ManageModsTab>,
    private val nexusAuthenticationUnavailableMessage: String,
    private val nexusAdultContentBlockedMessage: String,
    private val libraryItem: LibraryItem,
    private val websiteAuthorizationWaiters: Map<String, CompletableDeferred<NexusModReference?>>,
    private val selectedInstall: MutableState<ModInstall?>,
    private val placementChoice: MutableState<PlacementChoice>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val configurationDraftLoaded: MutableState<Boolean>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val automaticOptionSelections: MutableState<Map<String, String?>>,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val archiveEntries: MutableState<List<ModArchiveEntry>>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    private val gameRootDir: File?,
    private val winePrefix: String,
) : () -> Unit {
    // Each call forwards the same captured objects, so repeated invocations share one set of
    // holders and any state an earlier call left in them.
    override fun invoke() {
        // Arguments are passed by name, which keeps same-typed parameters, such as the two message
        // Strings or the many MutableState holders, from being swapped if the callee's parameter
        // order changes.
        resolveUrlAndImport(
            context = context,
            scope = scope,
            nexusAuthState = nexusAuthState,
            nexusUrl = nexusUrl,
            apiClient = apiClient,
            loadingMessage = loadingMessage,
            progress = progress,
            importProgress = importProgress,
            pendingFileSelection = pendingFileSelection,
            pendingCollectionSelection = pendingCollectionSelection,
            selectedTab = selectedTab,
            nexusAuthenticationUnavailableMessage = nexusAuthenticationUnavailableMessage,
            nexusAdultContentBlockedMessage = nexusAdultContentBlockedMessage,
            libraryItem = libraryItem,
            websiteAuthorizationWaiters = websiteAuthorizationWaiters,
            selectedInstall = selectedInstall,
            placementChoice = placementChoice,
            recipeDrafts = recipeDrafts,
            defaultDraft = defaultDraft,
            configurationDraftLoaded = configurationDraftLoaded,
            reviewedPlacementPlan = reviewedPlacementPlan,
            automaticOptionSelections = automaticOptionSelections,
            riskyAutomaticPlanApproved = riskyAutomaticPlanApproved,
            fomodSelectionDraft = fomodSelectionDraft,
            automaticPlacementResult = automaticPlacementResult,
            dao = dao,
            archiveEntries = archiveEntries,
            selectedFomodInstaller = selectedFomodInstaller,
            fomodEnvironment = fomodEnvironment,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix,
        )
    }
}
