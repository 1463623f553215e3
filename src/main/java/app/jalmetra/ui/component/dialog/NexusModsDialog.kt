/*
 * Hosts the per-game mod manager dialog and keeps all of its state in remembered Compose state.
 * Effects keep that state in step with the mod database and the Nexus account, and the state is
 * passed into the inner content and the helper functions that act on it. Effects reread installs
 * and profiles whenever the mod tables change, rerun the checks and the automatic placement plan
 * when their inputs change, and save the placement draft. Links from the Nexus website arrive
 * through NexusDownloadLinkInbox: a link the dialog asked for completes a waiter in
 * websiteAuthorizationWaiters, and any other link is resolved and imported through importFile.
 * Overwrite and profile confirmations open as separate dialogs next to the main one.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AuthorizedNexusWebsiteDownload
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.BrowserFirstNexusWebsiteDownload
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.LocalModImportRequest
import app.jalmetra.mods.LocalModSourceSelection
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.ModFileConflictReport
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.ModTargetRootType
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusDownloadLinkInbox
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.theme.ThemedAlertDialog
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import com.winlator.xenvironment.ImageFs
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The game's folder here: where its store installed it, or a custom game's own folder. */
internal fun gameRootDirOf(context: Context, libraryItem: LibraryItem): File =
    SupportGameFiles.installRoot(context, libraryItem.appId) ?: File("")

/** The Wine prefix of the game's container; empty before it has one. */
internal fun winePrefixOf(context: Context, libraryItem: LibraryItem): String =
    if (ContainerUtils.hasContainer(context, libraryItem.appId)) File(ContainerUtils.getContainer(context, libraryItem.appId).rootDir, ".wine").path else ""

/**
 * The game's mod manager ("Manage mods" on its page): import mods, order them in profiles, place
 * and deploy their files, and look after what they left in the game.
 */
@Composable
internal fun NexusModsDialog(libraryItem: LibraryItem, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are remembered without keys, so they are computed once per dialog and don't follow a
    // change of libraryItem.
    val dao = remember { NexusModManager.dao(context) }
    val apiClient = remember { NexusApiClient() }
    val gameRootDir = remember { gameRootDirOf(context, libraryItem) }
    val winePrefix = remember { winePrefixOf(context, libraryItem) }
    // The game folder is always a target root; the Wine prefix is added only when the game has a
    // container.
    val roots = remember {
        listOfNotNull(
            ResolvedModTargetRoot(ModTargetRootType.GAME_DIR, gameRootDir),
            winePrefix.takeIf(String::isNotEmpty)?.let { ResolvedModTargetRoot(ModTargetRootType.WINEPREFIX, File(it)) },
        )
    }
    // Detected once: the default draft for new placements, and the placement context that the
    // automatic planner reuses.
    val (defaultDraft, placementContext) = remember {
        detectNexusModsPlacement(gameRootDir, libraryItem, ImageFs.find(context).rootDir.path, roots)
    }

    val installs = remember { mutableStateOf(emptyList<ModInstall>()) }
    val profiles = remember { mutableStateOf(emptyList<ModProfile>()) }
    val profileStates = remember { mutableStateOf(emptyList<ModProfileInstallState>()) }
    LaunchedEffect(libraryItem.appId) {
        // Each change the mod tables report rereads this game's installs and profiles and the
        // install states of the active profile. With no active profile the states are empty.
        dao.observeModTables().collect {
            installs.value = dao.getInstallsForApp(libraryItem.appId)
            profiles.value = dao.getProfilesForApp(libraryItem.appId)
            profileStates.value = profiles.value.firstOrNull { it.active }?.let { dao.getProfileInstallStates(libraryItem.appId, it.profileId) }.orEmpty()
        }
    }
    val activeProfile = profiles.value.firstOrNull { it.active }
    // Lookups by installId into the active profile's states: whether each mod is turned on, and
    // its priority.
    val profileEnabledByInstallId = profileStates.value.associate { it.installId to it.enabled }
    val priorityByInstallId = profileStates.value.associate { it.installId to it.priority }
    val activeDownloads = ModDownloadRegistry.observeDownloads().collectAsState()
    // Only the first active download for this game is shown.
    val activeDownload = activeDownloads.value.values.firstOrNull { it.appId == libraryItem.appId }
    val nexusAuthState = NexusAuthManager.observeState().collectAsState()
    // The saved Nexus sign-in is restored once when the dialog opens.
    LaunchedEffect(Unit) { NexusAuthManager.restore(context) }

    val selectedTab = remember { mutableStateOf(ManageModsTab.IMPORT) }
    val collectionImportRunning = remember { mutableStateOf(false) }
    val diagnosticsLoading = remember { mutableStateOf(false) }
    val loadingMessage = remember { mutableStateOf<String?>(null) }
    val localImportRetryInstallId = remember { mutableStateOf<String?>(null) }
    // A plain map rather than snapshot state. It is shared by authorizeOnWebsite, which adds
    // waiters, and the link receiver below, which removes and completes them. Nothing drawn on
    // screen reads it.
    val websiteAuthorizationWaiters = remember { mutableMapOf<String, CompletableDeferred<NexusModReference>>() }
    val bethesdaGame = remember { mutableStateOf<BethesdaGame?>(null) }
    val healthReport = remember { mutableStateOf<ModHealthReport?>(null) }
    val healthLoading = remember { mutableStateOf(false) }
    val storageLoading = remember { mutableStateOf(false) }
    val storageBreakdown = remember { mutableStateOf<ModStorageBreakdown?>(null) }
    val nexusAuthActionInProgress = remember { mutableStateOf(false) }
    val pendingFileSelection = remember { mutableStateOf<PendingFileSelection?>(null) }
    val pendingCollectionSelection = remember { mutableStateOf<PendingCollectionSelection?>(null) }
    val nexusUrl = remember { mutableStateOf("") }
    val progress = remember { mutableFloatStateOf(0f) }
    val importProgress = remember { mutableStateOf<ModImportProgress?>(null) }
    val selectedInstall = remember { mutableStateOf<ModInstall?>(null) }
    val placementChoice = remember { mutableStateOf(PlacementChoice.AUTOMATIC) }
    val recipeDrafts = remember { mutableStateListOf<RecipeDraft>() }
    val configurationDraftLoaded = remember { mutableStateOf(false) }
    val reviewedPlacementPlan = remember { mutableStateOf<ModInstallPlan?>(null) }
    val automaticOptionSelections = remember { mutableStateOf(emptyMap<String, String>()) }
    val riskyAutomaticPlanApproved = remember { mutableStateOf(false) }
    val fomodSelectionDraft = remember { mutableStateOf(emptyMap<String, Set<String>>()) }
    val automaticPlacementResult = remember { mutableStateOf<AutomaticPlacementResult?>(null) }
    val archiveEntries = remember { mutableStateOf(emptyList<ModArchiveEntry>()) }
    val selectedFomodInstaller = remember { mutableStateOf<FomodInstaller?>(null) }
    val fomodEnvironment = remember { mutableStateOf<FomodEnvironmentSnapshot?>(null) }
    val collectionQueue = remember { mutableStateMapOf<String, CollectionQueueItem>() }
    val selectedCollectionKeys = remember { mutableStateOf(emptySet<String>()) }
    val collectionPaused = remember { mutableStateOf(false) }
    val activeCollectionInstallId = remember { mutableStateOf<String?>(null) }
    val collectionCancelRequested = remember { mutableStateOf(false) }
    val profileApplyInProgress = remember { mutableStateOf(false) }
    val modApplyInProgress = remember { mutableStateOf(false) }
    val diagnosticsPaused = remember { mutableStateOf(false) }
    val conflictReports = remember { mutableStateOf(emptyList<ModFileConflictReport>()) }
    val bethesdaPlugins = remember { mutableStateOf(emptyList<BethesdaPlugin>()) }
    val bethesdaPluginIssues = remember { mutableStateOf(emptyList<BethesdaPluginDependencyIssue>()) }
    val bethesdaPluginAssetIssues = remember { mutableStateOf(emptyList<BethesdaPluginAssetIssue>()) }
    val pendingProfileApply = remember { mutableStateOf<PendingProfileApply?>(null) }
    val pendingProfileNameEdit = remember { mutableStateOf<PendingProfileNameEdit?>(null) }
    val pendingProfileDelete = remember { mutableStateOf<ModProfile?>(null) }
    val placementNeededInstallIds = remember { mutableStateOf(emptySet<String>()) }
    val placementApplyStatusMessage = remember { mutableStateOf<String?>(null) }
    val lastPlacementDrafts = remember { mutableStateOf(emptyList<RecipeDraft>()) }
    val automaticPlacementLoading = remember { mutableStateOf(false) }
    val placementPlanPreview = remember { mutableStateOf<PlacementPlanPreview?>(null) }
    val selectedOwnership = remember { mutableStateOf<ModOwnershipManifest?>(null) }
    val placementOwnershipManifests = remember { mutableStateOf(emptyList<ModOwnershipManifest>()) }
    val selectedPreviousOwnership = remember { mutableStateOf<ModOwnershipManifest?>(null) }
    val placementApplyFailure = remember { mutableStateOf<PlacementApplyFailure?>(null) }
    val pendingApply = remember { mutableStateOf<PendingApply?>(null) }

    fun selectForPlacement(install: ModInstall) = selectInstallForPlacement(
        selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft, scope, configurationDraftLoaded,
        reviewedPlacementPlan, automaticOptionSelections, riskyAutomaticPlanApproved, fomodSelectionDraft,
        automaticPlacementResult, dao, context, placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
        fomodEnvironment, gameRootDir, winePrefix, selectedTab, install,
    )

    // A picked source is imported (into the install a retry names, else a new one) and opened for placement.
    fun importLocal(inspect: suspend () -> LocalModSourceSelection) {
        val retryInstallId = localImportRetryInstallId.value
        // The retry id is read and cleared before the import starts, so it applies to this import
        // only.
        localImportRetryInstallId.value = null
        scope.launch {
            try {
                val selection = inspect()
                // The mod is named after the display name minus its last extension: "mod.zip"
                // gives "mod", while ".zip" leaves a blank stem and keeps ".zip". Local imports
                // have no version.
                val request = LocalModImportRequest(
                    retryInstallId ?: "local-${UUID.randomUUID()}", libraryItem.appId, selection.type,
                    selection.displayName.substringBeforeLast('.').ifBlank { selection.displayName }, selection.displayName, "", selection.sizeBytes,
                )
                val install = NexusModManager.importLocalMod(context, request, selection.uris) { importProgress.value = it }
                // Marked as needing placement at once; the next run of the checks rewrites this
                // set.
                placementNeededInstallIds.value += install.installId
                selectForPlacement(install)
            } catch (error: Exception) {
                // An error without a message falls back to the generic local-import failure text.
                SnackbarManager.show(error.message ?: context.getString(R.string.local_mod_import_failed))
            } finally {
                importProgress.value = null
            }
        }
    }
    // A cancelled picker delivers null or an empty list, and nothing is imported.
    val localArchiveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { importLocal { inspectLocalArchive(context, it) } }
    }
    val localFilesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) importLocal { inspectLocalFiles(context, uris) }
    }
    val localFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri?.let { importLocal { inspectLocalFolder(context, it) } }
    }

    // Deploys and imports cut off earlier are settled, leftovers cleared, and the storage measured.
    LaunchedEffect(libraryItem.appId) { refreshNexusModsStorage(context, libraryItem, storageBreakdown) }
    // The checks that the Issues tab and the summary show, again whenever the mods change.
    LaunchedEffect(installs.value, activeProfile, diagnosticsPaused.value) {
        // Skipped while an apply or a collection import pauses the checks, and while the game has
        // no mods. The previous results stay in place.
        if (diagnosticsPaused.value || installs.value.isEmpty()) return@LaunchedEffect
        diagnosticsLoading.value = true
        try {
            val snapshot = buildModDiagnosticsSnapshot(activeProfile, dao, libraryItem, context, gameRootDir, winePrefix, installs)
            // The snapshot replaces the conflicts, the mods needing placement, the detected game
            // and the plugin issues together.
            conflictReports.value = snapshot.conflicts
            placementNeededInstallIds.value = snapshot.modsWithoutRecipes
            bethesdaGame.value = snapshot.detectedGame
            bethesdaPlugins.value = snapshot.detectedPlugins
            bethesdaPluginIssues.value = snapshot.missingMasters
            bethesdaPluginAssetIssues.value = snapshot.missingAssets
        } finally {
            diagnosticsLoading.value = false
        }
        // Ownership manifests are read from disk on the IO dispatcher after the checks.
        placementOwnershipManifests.value = withContext(Dispatchers.IO) { loadInstallManifests(context, libraryItem, installs) }
        // The game's last placement is kept as drafts, which the automatic placement choice below
        // is given.
        lastPlacementDrafts.value = NexusModManager.lastPlacementForApp(libraryItem.appId).map(RecipeDraft::from)
    }
    val selected = selectedInstall.value
    // Planning reruns when the selected install, its archive entries, the option choices, the
    // risky-plan approval or the draft-loaded flag changes. With nothing selected, or no archive
    // entries, it does nothing.
    LaunchedEffect(selected?.installId, archiveEntries.value, automaticOptionSelections.value, riskyAutomaticPlanApproved.value, configurationDraftLoaded.value) {
        if (selected == null || archiveEntries.value.isEmpty()) return@LaunchedEffect
        automaticPlacementLoading.value = true
        try {
            // Planning runs on the Default dispatcher, off the main thread.
            automaticPlacementResult.value = withContext(Dispatchers.Default) {
                planNexusModsPlacement(libraryItem, archiveEntries.value, automaticOptionSelections.value, placementContext, riskyAutomaticPlanApproved.value)
            }
        } finally {
            automaticPlacementLoading.value = false
        }
        // Drafts are rebuilt from the new plan only when the saved draft is loaded and the choice
        // is still automatic, so a manual configuration is not replaced.
        if (placementChoice.value == PlacementChoice.AUTOMATIC && configurationDraftLoaded.value) {
            selectPlacementChoice(
                recipeDrafts, emptyList(), libraryItem, defaultDraft, placementApplyStatusMessage, reviewedPlacementPlan,
                placementChoice, automaticPlacementResult, archiveEntries, lastPlacementDrafts, PlacementChoice.AUTOMATIC,
            )
        }
    }
    // A plain copy of the drafts. The effects below are keyed on it, so they restart whenever any
    // draft's content changes.
    val drafts = recipeDrafts.toList()
    LaunchedEffect(selected?.installId, drafts) {
        val install = selected ?: return@LaunchedEffect
        // The current and previous ownership manifests are read together on the IO dispatcher.
        val (current, previous) = withContext(Dispatchers.IO) { readOwnershipManifests(context, install) }
        selectedOwnership.value = current
        selectedPreviousOwnership.value = previous
        // The preview is rebuilt from the present drafts and tagged with the install id and the
        // drafts it came from. A null preview clears the shown one.
        placementPlanPreview.value = withContext(Dispatchers.IO) { previewPlan(install, drafts.map { it.toRecipe(install.installId) }, gameRootDir, winePrefix) }
            ?.let { PlacementPlanPreview(install.installId, drafts, it) }
    }
    // What the user left in the placement is kept for the next time the mod is opened.
    LaunchedEffect(configurationDraftLoaded.value, drafts, placementChoice.value, automaticOptionSelections.value, riskyAutomaticPlanApproved.value, fomodSelectionDraft.value) {
        val install = selected ?: return@LaunchedEffect
        // Nothing is saved until the install's saved draft has been loaded, so the state from
        // before loading is never written over it.
        if (!configurationDraftLoaded.value) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            saveDraftSnapshot(
                drafts, context, install, placementChoice.value.name, automaticOptionSelections.value,
                riskyAutomaticPlanApproved.value, fomodSelectionDraft.value.mapValues { it.value.toList() },
            )
        }
    }

    // The Nexus website's download links come to the open dialog: one it asked for completes its
    // waiter, one the user started there is imported.
    DisposableEffect(libraryItem.appId) { NexusNxmReceiverDisposable(NexusDownloadLinkInbox.registerReceiver(libraryItem.appId)) }
    // rememberUpdatedState lets the collectors, which are started once below, call the handler
    // from the latest composition.
    val receiveAuthorizedDownload = rememberUpdatedState<suspend (AuthorizedNexusWebsiteDownload) -> Unit> { download ->
        if (download.appId == libraryItem.appId) {
            // Links for other games are ignored. Removing and then completing finishes each waiter
            // only once, and a link with no waiter does nothing.
            websiteAuthorizationWaiters.remove(NexusDownloadLinkInbox.fileKey(download.reference))?.complete(download.reference)
        }
    }
    LaunchedEffect(Unit) { NexusDownloadLinkInbox.authorizedDownloads().collect(ReceiveAuthorizedDownloadCollector(receiveAuthorizedDownload)) }
    // Resolved here in composition, because the handlers and importFile run outside it, where
    // stringResource can't be called.
    val authenticationUnavailable = stringResource(R.string.nexus_authentication_unavailable)
    val adultContentBlocked = stringResource(R.string.nexus_adult_content_blocked)
    val receiveBrowserFirstDownload = rememberUpdatedState<suspend (BrowserFirstNexusWebsiteDownload) -> Unit> { download ->
        if (!nexusAuthState.value.isConnected) {
            SnackbarManager.show(authenticationUnavailable)
        } else {
            when (val resolution = resolveBrowserFirstDownload(apiClient, download.reference)) {
                is BrowserFirstNexusResolution.Resolved -> importFile(
                    scope, context, nexusAuthState, libraryItem, websiteAuthorizationWaiters, apiClient, loadingMessage, progress,
                    importProgress, selectedInstall, pendingFileSelection, selectedTab, placementChoice, recipeDrafts, defaultDraft,
                    configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections, riskyAutomaticPlanApproved,
                    fomodSelectionDraft, automaticPlacementResult, dao, archiveEntries, selectedFomodInstaller, fomodEnvironment,
                    gameRootDir, winePrefix, authenticationUnavailable, adultContentBlocked, resolution.reference, resolution.modInfo, resolution.file,
                )
                BrowserFirstNexusResolution.Expired -> SnackbarManager.show(context.getString(R.string.nexus_link_expired))
                else -> SnackbarManager.show(context.getString(R.string.nexus_link_invalid))
            }
        }
    }
    LaunchedEffect(Unit) { NexusDownloadLinkInbox.browserFirstDownloads().collect(BrowserFirstDownloadCollector(receiveBrowserFirstDownload)) }

    // Health issues count only once a health report exists.
    val issueCount = conflictReports.value.size + bethesdaPluginIssues.value.size + bethesdaPluginAssetIssues.value.size +
        (healthReport.value?.issues?.size ?: 0)
    // The dialog uses the full screen width instead of the platform's dialog width. Dismissal goes
    // through requestDialogDismiss, together with the collection-running flag.
    Dialog(onDismissRequest = { requestDialogDismiss(context, onDismissRequest, collectionImportRunning) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            NexusModsDialogInnerContent(
                profileEnabledByInstallId, activeProfile, activeDownload, issueCount, selectedTab, importProgress.value, context,
                onDismissRequest, libraryItem, collectionImportRunning, installs, diagnosticsLoading, loadingMessage,
                localImportRetryInstallId, localArchiveLauncher, localFilesLauncher, localFolderLauncher,
                nexusAuthState.value.errorMessage, nexusAuthState, scope, apiClient,
                authenticationUnavailable, adultContentBlocked,
                websiteAuthorizationWaiters, defaultDraft, dao, gameRootDir, winePrefix, profiles, priorityByInstallId,
                bethesdaGame, healthReport, healthLoading, storageLoading, storageBreakdown, nexusAuthActionInProgress,
                pendingFileSelection, pendingCollectionSelection, nexusUrl, progress, importProgress, selectedInstall,
                placementChoice, recipeDrafts, configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, archiveEntries,
                selectedFomodInstaller, fomodEnvironment, collectionQueue, nexusAuthState.value.account, selectedCollectionKeys,
                collectionPaused, activeCollectionInstallId, collectionCancelRequested, profileApplyInProgress,
                modApplyInProgress, diagnosticsPaused, conflictReports, bethesdaPlugins, bethesdaPluginIssues,
                bethesdaPluginAssetIssues, pendingProfileApply, pendingProfileNameEdit, pendingProfileDelete,
                placementNeededInstallIds, activeDownloads, placementApplyStatusMessage, roots, lastPlacementDrafts,
                automaticPlacementLoading, placementPlanPreview, selectedOwnership, placementOwnershipManifests,
                selectedPreviousOwnership, placementApplyFailure, pendingApply,
            )
        }
    }

    pendingApply.value?.let { pending ->
        ConfirmDialog(
            stringResource(R.string.nexus_overwrite_title),
            stringResource(R.string.nexus_overwrite_message, pending.conflicts.size),
            onDismiss = { pendingApply.value = null },
        ) {
            // The pending state is cleared first, which closes the confirmation, and then the
            // placement is applied again with overwrite allowed.
            pendingApply.value = null
            applyPlacement(
                context, recipeDrafts, scope, selectedInstall, roots, placementChoice, automaticPlacementResult,
                placementPlanPreview, reviewedPlacementPlan, selectedFomodInstaller, modApplyInProgress, diagnosticsPaused,
                placementApplyStatusMessage, loadingMessage, libraryItem, gameRootDir, winePrefix, riskyAutomaticPlanApproved,
                dao, pendingApply, activeProfile, selectedOwnership, selectedPreviousOwnership, placementApplyFailure,
                lastPlacementDrafts, placementNeededInstallIds, allowOverwrite = true,
            )
        }
    }
    pendingProfileApply.value?.let { pending ->
        ConfirmDialog(
            stringResource(R.string.nexus_overwrite_title),
            stringResource(R.string.nexus_overwrite_message, pending.conflictCount),
            onDismiss = { pendingProfileApply.value = null },
        ) {
            // Confirming clears the request and reruns applyProfileOrder with overwrite allowed.
            pendingProfileApply.value = null
            applyProfileOrder(
                context, scope, profileApplyInProgress, modApplyInProgress, libraryItem, diagnosticsPaused, loadingMessage,
                pendingCollectionSelection, conflictReports, dao, winePrefix, gameRootDir, bethesdaGame, bethesdaPlugins,
                bethesdaPluginIssues, bethesdaPluginAssetIssues, pendingProfileApply, healthReport, true,
            )
        }
    }
    pendingProfileNameEdit.value?.let { edit -> ProfileNameDialog(edit, pendingProfileNameEdit, scope, dao, libraryItem) }
    pendingProfileDelete.value?.let { profile ->
        ConfirmDialog(stringResource(R.string.nexus_delete_profile, profile.name), "", onDismiss = { pendingProfileDelete.value = null }) {
            // Cleared before the delete runs, which closes the confirmation.
            pendingProfileDelete.value = null
            scope.launch {
                dao.deleteProfile(profile.profileId)
                // The game keeps an active profile: another one when this was it.
                ensureNexusModsProfileActive(dao, libraryItem)
            }
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // OK and Cancel both close only through the given callbacks. An empty message leaves out the
    // text slot, as in the profile-delete confirmation.
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RingTextButton(onClick = onConfirm) { Text(stringResource(R.string.ok)) } },
        dismissButton = { RingTextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = if (message.isEmpty()) null else ({ Text(message) }),
    )
}

/** Names a new profile, or renames one. */
@Composable
private fun ProfileNameDialog(
    edit: PendingProfileNameEdit,
    pendingProfileNameEdit: MutableState<PendingProfileNameEdit?>,
    scope: CoroutineScope,
    dao: ModDao,
    libraryItem: LibraryItem,
) {
    // The typed name lives in pendingProfileNameEdit, and each keystroke copies it in. Save clears
    // the edit, trims the name and is disabled for blank names. With no existing profile, a new
    // inactive one is created with both timestamps set to now; a rename keeps the other fields and
    // updates only the name and updatedAt.
    ThemedAlertDialog(
        onDismissRequest = { pendingProfileNameEdit.value = null },
        confirmButton = {
            RingTextButton(onClick = {
                pendingProfileNameEdit.value = null
                val now = System.currentTimeMillis()
                val profile = edit.profile?.copy(name = edit.name.trim(), updatedAt = now)
                    ?: ModProfile(UUID.randomUUID().toString(), libraryItem.appId, edit.name.trim(), false, now, now)
                scope.launch { dao.upsertProfile(profile) }
            }, enabled = edit.name.isNotBlank()) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { RingTextButton(onClick = { pendingProfileNameEdit.value = null }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.nexus_profile_name)) },
        text = { OutlinedTextField(edit.name, { pendingProfileNameEdit.value = edit.copy(name = it) }, singleLine = true) },
    )
}

/**
 * Applies the active profile: its mods turned off come out of the game and the others deploy in
 * its order. Files that would be written over wait for the user's confirmation first
 * ([pendingProfileApply]) unless [allowOverwrite].
 */
internal fun applyProfileOrder(
    context: Context,
    scope: CoroutineScope,
    profileApplyInProgress: MutableState<Boolean>,
    modApplyInProgress: MutableState<Boolean>,
    libraryItem: LibraryItem,
    diagnosticsPaused: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    conflictReports: MutableState<List<ModFileConflictReport>>,
    dao: ModDao,
    winePrefix: String,
    gameRootDir: File,
    bethesdaGame: MutableState<BethesdaGame?>,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    pendingProfileApply: MutableState<PendingProfileApply?>,
    healthReport: MutableState<ModHealthReport?>,
    allowOverwrite: Boolean,
) {
    // Refused while either a profile apply or a single-mod apply is running.
    if (profileApplyInProgress.value || modApplyInProgress.value) return
    scope.launch {
        profileApplyInProgress.value = true
        // The checks pause for the whole apply, and the finally below resumes them.
        diagnosticsPaused.value = true
        loadingMessage.value = context.getString(R.string.nexus_apply_order)
        try {
            // The installs in all current conflict reports go to the plan builder as one set.
            val conflictInstallIds = conflictReports.value.flatMap { it.installIds }.toSet()
            val plan = buildProfileOrderPlan(dao, libraryItem, context, winePrefix, gameRootDir, emptyList(), conflictInstallIds)
            // A mutable holder, so the overwrite decision below can still change after the plan is
            // built.
            val effectiveAllowOverwrite = Ref.BooleanRef().apply { element = allowOverwrite }
            if (!allowOverwrite) {
                val check = checkProfileOrderConflicts(plan, dao, gameRootDir, winePrefix)
                if (check.visibleConflicts.isNotEmpty()) {
                    // Visible conflicts stop the apply and store their count for the confirmation
                    // dialog. The finally still clears the flags, and confirming calls this again
                    // with allowOverwrite.
                    pendingProfileApply.value = PendingProfileApply(check.visibleConflicts.size)
                    return@launch
                }
                // What is left are conflicts an earlier overwrite approved: they deploy as approved.
                effectiveAllowOverwrite.element = check.allConflicts.isNotEmpty()
            }
            // The plan's recipes are stored before the deploy work runs.
            persistProfileOrderRecipes(plan, dao)
            // The deploy runs as game-lock work, and its Bethesda results replace the dialog's
            // game and plugin state.
            val result = ProfileOrderGameLockWork(
                libraryItem, plan, effectiveAllowOverwrite, gameRootDir, winePrefix, context, emptyList(),
            ).execute()
            bethesdaGame.value = result.game
            bethesdaPlugins.value = result.plugins
            bethesdaPluginIssues.value = result.masterWarnings
            bethesdaPluginAssetIssues.value = result.assetReports
            // Health is rechecked only if a report is already being shown.
            if (healthReport.value != null) healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
            // With zero errors the applied message shows; otherwise the failure text shows with
            // the error count.
            SnackbarManager.show(context.getString(if (result.errors == 0) R.string.nexus_profile_order_applied else R.string.nexus_apply_failed, result.errors))
        } finally {
            loadingMessage.value = null
            diagnosticsPaused.value = false
            profileApplyInProgress.value = false
        }
    }
}
