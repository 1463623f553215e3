package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModDownloadInfo
import app.jalmetra.mods.ModFileConflictReport
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusAuthState
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.NexusUserInfo
import app.jalmetra.mods.ResolvedModTargetRoot
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Content lambda of the Nexus Mods dialog. Holds the captured state and dialog inputs
 * that the lambda reads when it draws its content.
 */
internal class NexusModsDialogContent(
    private val profileEnabledByInstallId: Map<String, Boolean>,
    private val activeProfile: ModProfile?,
    private val activeDownload: ModDownloadInfo?,
    private val issueCount: Int,
    private val selectedTab: MutableState<ManageModsTab>,
    private val activeImportProgress: ModImportProgress?,
    private val context: Context,
    private val onDismissRequest: () -> Unit,
    private val libraryItem: LibraryItem,
    private val collectionImportRunning: MutableState<Boolean>,
    private val installs: State<List<ModInstall>>,
    private val diagnosticsLoading: MutableState<Boolean>,
    private val loadingMessage: MutableState<String>,
    private val localImportRetryInstallId: MutableState<String>,
    private val localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val nexusAuthErrorMessage: String?,
    private val nexusAuthState: State<NexusAuthState>,
    private val scope: CoroutineScope,
    private val apiClient: NexusApiClient,
    private val nexusAuthenticationUnavailableMessage: String,
    private val nexusAdultContentBlockedMessage: String,
    private val websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference?>>,
    private val defaultDraft: RecipeDraft,
    private val dao: ModDao,
    private val gameRootDir: File?,
    private val winePrefix: String?,
    private val profiles: State<List<ModProfile>>,
    private val priorityByInstallId: Map<String, Int>,
    private val bethesdaGame: MutableState<BethesdaGame?>,
    private val healthReport: MutableState<ModHealthReport?>,
    private val healthLoading: MutableState<Boolean>,
    private val storageLoading: MutableState<Boolean>,
    private val storageBreakdown: MutableState<ModStorageBreakdown?>,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    private val nexusUrl: MutableState<String>,
    private val progress: MutableFloatState,
    private val importProgress: MutableState<ModImportProgress?>,
    private val selectedInstall: MutableState<ModInstall?>,
    private val placementChoice: MutableState<PlacementChoice?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val configurationDraftLoaded: MutableState<Boolean>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val automaticOptionSelections: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val archiveEntries: MutableState<List<ModArchiveEntry>>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    private val collectionQueue: SnapshotStateMap<String, CollectionQueueItem>,
    private val nexusUserInfo: NexusUserInfo?,
    private val selectedCollectionKeys: MutableState<Set<String>>,
    private val collectionPaused: MutableState<Boolean>,
    private val activeCollectionInstallId: MutableState<String?>,
    private val collectionCancelRequested: MutableState<Boolean>,
    private val profileApplyInProgress: MutableState<Boolean>,
    private val modApplyInProgress: MutableState<Boolean>,
    private val diagnosticsPaused: MutableState<Boolean>,
    private val conflictReports: MutableState<List<ModFileConflictReport>>,
    private val bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    private val bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    private val bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    private val pendingProfileApply: MutableState<PendingProfileApply?>,
    private val pendingProfileNameEdit: MutableState<PendingProfileNameEdit?>,
    private val pendingProfileDelete: MutableState<ModProfile?>,
    private val placementNeededInstallIds: MutableState<Set<String>>,
    private val activeDownloads: State<Map<String, ModDownloadInfo>>,
    private val placementApplyStatusMessage: MutableState<String?>,
    private val roots: List<ResolvedModTargetRoot>,
    private val lastPlacementDrafts: MutableState<List<RecipeDraft>?>,
    private val automaticPlacementLoading: MutableState<Boolean>,
    private val placementPlanPreview: MutableState<PlacementPlanPreview?>,
    private val selectedOwnership: MutableState<ModOwnershipManifest?>,
    private val placementOwnershipManifests: MutableState<List<ModOwnershipManifest?>>,
    private val selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    private val placementApplyFailure: MutableState<PlacementApplyFailure?>,
    private val pendingApply: MutableState<PendingApply?>,
) : @Composable (() -> Unit) {
}
