/*
 * Packages retryInstall as a (ModInstall) -> Unit, so the dialog can hand one object to any UI
 * element that retries a failed install. It holds the dialog's state holders rather than their
 * values. The MutableState and SnapshotStateList holders, the launchers and the waiter map are
 * shared references, so retryInstall sees the values current at the time of the call, and its
 * writes reach the same state the dialog reads. Only the failed install changes from call to call,
 * and everything else is bound when the action is built.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Callback that retries the given install through [retryInstall] with the
 * dialog's current state.
 */
internal class RetryInstallAction(
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val loadingMessage: MutableState<String>,
    private val progress: MutableFloatState,
    private val importProgress: MutableState<ModImportProgress?>,
    private val selectedInstall: MutableState<ModInstall?>,
    private val selectedTab: MutableState<ManageModsTab>,
    private val placementChoice: MutableState<PlacementChoice?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val configurationDraftLoaded: MutableState<Boolean>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val automaticOptionSelections: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val archiveEntries: MutableState<List<ModArchiveEntry>?>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>?>,
    private val localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val localImportRetryInstallId: MutableState<String?>,
    private val nexusAuthState: State<NexusAuthState?>,
    private val websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference?>>,
    private val apiClient: NexusApiClient,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val nexusAuthenticationUnavailableMessage: String,
    private val nexusAdultContentBlockedMessage: String,
) : (ModInstall) -> Unit {
    // gameRootDir, winePrefix, defaultDraft, apiClient and the two message strings are plain
    // values captured at construction. If the dialog changes any of them, it needs a new action
    // before retryInstall will see the change.
    override fun invoke(failedInstall: ModInstall) {
        // Arguments are passed by position, so their order must match retryInstall's parameter
        // list, with failedInstall last. Several arguments share a type, such as winePrefix and
        // the two message strings, or configurationDraftLoaded and riskyAutomaticPlanApproved. A
        // swapped pair would still compile but pass the wrong value.
        retryInstall(
            libraryItem,
            context,
            scope,
            loadingMessage,
            progress,
            importProgress,
            selectedInstall,
            selectedTab,
            placementChoice,
            recipeDrafts,
            defaultDraft,
            configurationDraftLoaded,
            reviewedPlacementPlan,
            automaticOptionSelections,
            riskyAutomaticPlanApproved,
            fomodSelectionDraft,
            automaticPlacementResult,
            dao,
            archiveEntries,
            selectedFomodInstaller,
            fomodEnvironment,
            gameRootDir,
            winePrefix,
            localArchiveLauncher,
            localFilesLauncher,
            localFolderLauncher,
            localImportRetryInstallId,
            nexusAuthState,
            websiteAuthorizationWaiters,
            apiClient,
            pendingFileSelection,
            nexusAuthenticationUnavailableMessage,
            nexusAdultContentBlockedMessage,
            failedInstall,
        )
    }
}
