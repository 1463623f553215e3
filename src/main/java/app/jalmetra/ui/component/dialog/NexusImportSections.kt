/*
 * Parses Nexus mod and collection page addresses, reads what they name through the API client, and
 * draws the account, address, file-pick and collection sections of the mod manager dialog. A typed
 * address goes through importFromNexusUrl into a pending file or collection selection held in the
 * caller's state. Picking a file runs importFile, which downloads through downloadAndImport and
 * then opens the new install for placement. A download that needs a website key opens the file
 * page and suspends on a waiter in websiteAuthorizationWaiters until the dialog's link receiver
 * completes it. A collection import runs downloadAndImport for each checked mod in turn, plans its
 * placement, stores its recipes and then applies the profile order.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallSource
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.LocalModImportRequest
import app.jalmetra.mods.LocalModSourceType
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModFileConflictReport
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusApiErrorReason
import app.jalmetra.mods.NexusApiException
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusAuthState
import app.jalmetra.mods.NexusDownloadLinkInbox
import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.NexusUserInfo
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.util.SnackbarManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusCollectionInfo
import app.jalmetra.mods.ModTargetRootType
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.archiveEntries
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore

/** A Nexus mod whose file the user is to pick. */
internal data class PendingFileSelection(val reference: NexusModReference, val modInfo: NexusModInfo, val files: List<NexusModFile>)

/** A collection's mods, each to import or skip. */
internal data class PendingCollectionSelection(val collection: NexusCollectionInfo, val mods: List<PendingCollectionMod>)

/** A collection's mod as the API describes it, with the file the collection installs. */
internal data class PendingCollectionMod(
    val key: String,
    val reference: NexusModReference,
    val modInfo: NexusModInfo,
    val file: NexusModFile,
    val optional: Boolean,
) {
    /**
     * The name comes from the API's mod info, not from the collection's file entry.
     */
    val name: String get() = modInfo.name
}

/** Reads a collection's mod and the file it installs. */
internal suspend fun resolveCollectionMod(context: Context, client: NexusApiClient, collectionFile: NexusCollectionFile): PendingCollectionMod {
    // The collection's file id goes into the reference, so the file key built below names this
    // exact file.
    val reference = NexusModReference(collectionFile.gameDomain, collectionFile.modId, collectionFile.fileId)
    // The mod's whole file list is fetched and searched by id. If the mod no longer lists the
    // collection's file, this fails with NOT_FOUND before the mod info is read.
    val file = client.getModFiles(reference).firstOrNull { it.fileId == collectionFile.fileId }
        ?: throw NexusApiException("${collectionFile.name}: no file ${collectionFile.fileId}", NexusApiErrorReason.NOT_FOUND)
    // The key is NexusDownloadLinkInbox.fileKey of the reference. The website waiters use the same
    // key for this file, and so does the collection queue through updateQueue.
    return PendingCollectionMod(NexusDownloadLinkInbox.fileKey(reference), reference, client.getModInfo(reference), file, collectionFile.optional)
}

/** Which of a collection's mods the list shows. */
internal enum class CollectionDisplayFilter(val label: Int) {
    ALL(R.string.nexus_collection_filter_all),
    REQUIRED(R.string.nexus_collection_filter_required),
    OPTIONAL(R.string.nexus_collection_filter_optional),
    ;

    /**
     * ALL shows every mod. Otherwise a mod shows when its optional flag matches the filter:
     * OPTIONAL shows mods with optional true, and REQUIRED shows mods with optional false.
     */
    fun shows(mod: PendingCollectionMod): Boolean = this == ALL || mod.optional == (this == OPTIONAL)
}

/**
 * The button for the filter already in use is disabled, which marks it as the current one;
 * pressing any other button calls onClick.
 */
@Composable
internal fun CollectionFilterButton(filter: CollectionDisplayFilter, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    RingTextButton(onClick = onClick, modifier = modifier, enabled = !selected) { Text(stringResource(filter.label)) }
}

/** The collection a Nexus collection page's address names (`…/<game>/collections/<slug>`), as its game and slug. */
internal fun parseNexusCollectionUrl(url: String): Pair<String, String>? {
    val segments = Uri.parse(url.trim()).pathSegments
    val index = segments.indexOf("collections")
    // Uses the first "collections" path segment: segments [g, collections, s] give (g, s). The
    // result is null when there is no such segment (indexOf gives -1), when it comes first with no
    // game before it, or when it comes last with no slug after it. The query string is ignored.
    if (index < 1 || index + 1 >= segments.size) return null
    return segments[index - 1] to segments[index + 1]
}

/**
 * The collection import in this file writes QUEUED as a mod starts, then DONE or FAILED.
 */
internal enum class CollectionQueueStatus { QUEUED, IMPORTING, DONE, FAILED }

/**
 * One queue row, keyed like its PendingCollectionMod.key. progress is set to 0 when a mod is
 * queued or fails and to 1 when it is done. detail is the text shown after the mod's name and
 * version.
 */
internal data class CollectionQueueItem(val key: String, val name: String, val status: CollectionQueueStatus, val progress: Float, val detail: String)

/** Records [pendingMod]'s step in the collection's queue. */
internal fun SnapshotStateMap<String, CollectionQueueItem>.updateQueue(
    context: Context,
    pendingMod: PendingCollectionMod,
    status: CollectionQueueStatus,
    progress: Float,
    detail: String,
) {
    /**
     * Overwrites any earlier row with the same key, so each mod keeps only its latest step.
     * Writing to the snapshot map recomposes the rows that read it.
     */
    this[pendingMod.key] = CollectionQueueItem(pendingMod.key, pendingMod.name, status, progress, detail)
}

/**
 * Receiver form of the two-argument localizedImportStatus, for call sites that have a Context.
 */
internal fun Context.localizedImportStatus(status: String): String = localizedImportStatus(this, status)

/** The mod a Nexus page's address names (`…/<game>/mods/<id>`, with `?tab=files&file_id=<id>` picking a file). */
internal fun parseNexusModUrl(url: String): NexusModReference? {
    val uri = Uri.parse(url.trim())
    val segments = uri.pathSegments
    val index = segments.indexOf("mods")
    // As with collections, "mods" must have a game segment before it and an id segment after it.
    if (index < 1 || index + 1 >= segments.size) return null
    // A mod id that isn't numeric rejects the whole address.
    val modId = segments[index + 1].toLongOrNull() ?: return null
    // Segments [g, mods, 12] with query file_id=34 give (g, 12, 34). A file_id that is missing or
    // not numeric only leaves the file id null.
    return NexusModReference(segments[index - 1], modId, uri.getQueryParameter("file_id")?.toLongOrNull())
}

/**
 * Account section with three states. Connected shows the account and a Disconnect button;
 * connecting shows a notice and a Cancel button; otherwise there is a Connect button. Any error
 * text shows in every state.
 */
@Composable
internal fun NexusOAuthAccountSection(
    isConnected: Boolean,
    connecting: Boolean,
    accountName: String?,
    isPremium: Boolean?,
    errorMessage: String?,
    actionInProgress: Boolean,
    onConnect: () -> Unit,
    onCancel: () -> Unit,
    onDisconnect: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.nexus_account_title), style = MaterialTheme.typography.titleMedium)
        when {
            // Joins the name and a premium tag with " · ". isPremium false or null adds no tag,
            // and if there is no name either, the line is empty.
            isConnected -> Text(listOfNotNull(accountName, if (isPremium == true) stringResource(R.string.nexus_account_premium) else null).joinToString(" · "))
            connecting -> Text(stringResource(R.string.nexus_account_connecting))
        }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            isConnected -> RingTextButton(onClick = onDisconnect, enabled = !actionInProgress) { Text(stringResource(R.string.nexus_account_disconnect)) }
            // Unlike Connect and Disconnect, Cancel ignores actionInProgress, so it can be pressed
            // during the connection attempt it cancels.
            connecting -> RingTextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
            else -> RingTextButton(onClick = onConnect, enabled = !actionInProgress) { Text(stringResource(R.string.nexus_account_connect)) }
        }
    }
}

internal fun connectNexusAccount(scope: CoroutineScope, nexusAuthActionInProgress: MutableState<Boolean>, context: Context, nexusAuthState: State<NexusAuthState>) {
    // Does nothing when an account is already connected.
    if (nexusAuthState.value.isConnected) return
    scope.launch {
        nexusAuthActionInProgress.value = true
        try {
            NexusAuthManager.connect(context)
        } finally {
            // Reset in finally, so a connect that fails or is cancelled still re-enables the
            // buttons.
            nexusAuthActionInProgress.value = false
        }
    }
}

internal fun cancelNexusAuthorization(scope: CoroutineScope, nexusAuthActionInProgress: MutableState<Boolean>) {
    scope.launch {
        NexusAuthManager.cancelAuthorization()
        // Clears the in-progress flag that connectNexusAccount set, after the cancel call returns.
        nexusAuthActionInProgress.value = false
    }
}

internal fun disconnectNexusAccount(
    scope: CoroutineScope,
    nexusAuthActionInProgress: MutableState<Boolean>,
    context: Context,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
) {
    scope.launch {
        NexusAuthManager.disconnect()
        // The pending file and collection picks are cleared after the disconnect, so nothing
        // offered under the old account stays pickable.
        pendingFileSelection.value = null
        pendingCollectionSelection.value = null
        nexusAuthActionInProgress.value = false
    }
}

@Composable
internal fun ImportSection(url: String, onUrlChange: (String) -> Unit, onImport: () -> Unit) {
    // The address text lives in the caller's state and changes through onUrlChange. The import
    // button is disabled while the text is blank.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = url,
            onValueChange = onUrlChange,
            label = { Text(stringResource(R.string.nexus_mod_url)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        RingTextButton(onClick = onImport, enabled = url.isNotBlank()) { Text(stringResource(R.string.nexus_import_from_url)) }
    }
}

@Composable
internal fun FileSelectionSection(pending: PendingFileSelection, onPick: (NexusModFile) -> Unit) {
    // One row per file, in the order given. importFromNexusReference puts the file named by the
    // address first.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(pending.modInfo.name, style = MaterialTheme.typography.titleMedium)
        pending.files.forEach { file ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${file.name} ${file.version} · ${file.category}", Modifier.weight(1f))
                RingTextButton(onClick = { onPick(file) }) { Text(stringResource(R.string.nexus_import_file)) }
            }
        }
    }
}

/** Why a Nexus call failed, in the user's words. */
private fun nexusFailureMessage(error: Throwable, authenticationUnavailable: String, adultContentBlocked: String): String =
    when ((error as? NexusApiException)?.reason) {
        // Authentication and adult-content failures map to the caller's localized messages.
        // Anything else, including errors that aren't a NexusApiException (reason null), shows its
        // own message, or toString when it has none.
        NexusApiErrorReason.AUTHENTICATION -> authenticationUnavailable
        NexusApiErrorReason.ADULT_CONTENT_BLOCKED -> adultContentBlocked
        else -> error.message ?: error.toString()
    }

/** Reads the mod that the typed address names and offers its files. */
internal fun importFromNexusUrl(
    context: Context,
    scope: CoroutineScope,
    nexusAuthState: State<NexusAuthState>,
    nexusUrl: MutableState<String>,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<ModImportProgress?>,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    selectedTab: MutableState<ManageModsTab>,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    libraryItem: LibraryItem,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    selectedInstall: MutableState<ModInstall?>,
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
) {
    // The text is checked as a collection address first, and parsed as a mod address only when it
    // isn't one.
    val collection = parseNexusCollectionUrl(nexusUrl.value)
    if (collection != null) {
        // Collections need a connected account; without one only the snackbar shows.
        if (!nexusAuthState.value.isConnected) return SnackbarManager.show(nexusAuthenticationUnavailableMessage)
        scope.launch {
            try {
                val info = apiClient.getCollection(collection.first, collection.second)
                // coroutineScope returns only after everything resolveAllCollectionMods starts
                // inside it has finished, and an exception from it reaches the catch below. It is
                // handed a fresh Semaphore with 4 permits and a fresh counter.
                val mods = coroutineScope { resolveAllCollectionMods(info, Semaphore(4), Ref.IntRef(), context, apiClient, loadingMessage) }
                // A loaded collection replaces any pending file pick, so only one kind of
                // selection shows at a time.
                pendingFileSelection.value = null
                pendingCollectionSelection.value = PendingCollectionSelection(info, mods)
            } catch (error: Exception) {
                SnackbarManager.show(nexusFailureMessage(error, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage))
            } finally {
                // loadingMessage is cleared whether the collection loaded or failed.
                loadingMessage.value = null
            }
        }
        // The launched load carries on after this return; the function itself returns at once.
        return
    }
    val reference = parseNexusModUrl(nexusUrl.value)
    if (reference == null) {
        SnackbarManager.show(context.getString(R.string.nexus_invalid_url))
        return
    }
    // A mod address drops any pending collection, the reverse of the collection branch above.
    pendingCollectionSelection.value = null
    importFromNexusReference(
        context, scope, nexusAuthState, reference, apiClient, loadingMessage, pendingFileSelection, selectedTab,
        nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage,
    )
}

/** Reads [reference]'s mod and its files into [pendingFileSelection], on the Import tab. */
internal fun importFromNexusReference(
    context: Context,
    scope: CoroutineScope,
    nexusAuthState: State<NexusAuthState>,
    reference: NexusModReference,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    selectedTab: MutableState<ManageModsTab>,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
) {
    // The account check runs before anything is launched, so no loading state appears when it
    // fails.
    if (!nexusAuthState.value.isConnected) {
        SnackbarManager.show(nexusAuthenticationUnavailableMessage)
        return
    }
    scope.launch {
        loadingMessage.value = context.getString(R.string.nexus_status_importing)
        try {
            val info = apiClient.getModInfo(reference)
            val files = apiClient.getModFiles(reference)
            // sortedBy on a Boolean puts false first and keeps the original order otherwise. So
            // the file whose id the address named comes first and the rest keep the API's order.
            // With no file id every key is true and the order is unchanged.
            pendingFileSelection.value = PendingFileSelection(reference, info, files.sortedBy { it.fileId != reference.fileId })
            // Selects the Import tab, where the file pick is shown.
            selectedTab.value = ManageModsTab.IMPORT
        } catch (error: Exception) {
            SnackbarManager.show(nexusFailureMessage(error, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage))
        } finally {
            loadingMessage.value = null
        }
    }
}

/** Downloads the picked file, imports it as the mod's install, and opens it on the Placement tab. */
internal fun importFile(
    scope: CoroutineScope,
    context: Context,
    nexusAuthState: State<NexusAuthState>,
    libraryItem: LibraryItem,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<ModImportProgress?>,
    selectedInstall: MutableState<ModInstall?>,
    pendingFileSelection: MutableState<PendingFileSelection?>,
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
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    reference: NexusModReference,
    modInfo: NexusModInfo,
    file: NexusModFile,
) {
    scope.launch {
        // The mod's name is the loading text until downloadAndImport replaces it with the
        // website-wait message, which it does only when a website key is needed.
        loadingMessage.value = modInfo.name
        try {
            // Each progress report from the import is published to importProgress for the dialog
            // to show.
            val install = downloadAndImport(
                context, nexusAuthState, libraryItem, websiteAuthorizationWaiters, apiClient, loadingMessage, dao, reference, modInfo, file,
            ) { importProgress.value = it }
            // The pick is cleared only after a successful import, so after a failure the file list
            // stays up for another try.
            pendingFileSelection.value = null
            // Opens the new install for placement. The slot that in the dialog's own
            // selectForPlacement is placementApplyStatusMessage gets a fresh state here, so a
            // status written there is not the one the dialog reads.
            selectInstallForPlacement(
                selectedInstall, mutableStateOfNull(), recipeDrafts, defaultDraft, scope, configurationDraftLoaded,
                reviewedPlacementPlan, automaticOptionSelections, riskyAutomaticPlanApproved, fomodSelectionDraft,
                automaticPlacementResult, dao, context, placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
                fomodEnvironment, gameRootDir, winePrefix, selectedTab, install,
            )
        } catch (error: Exception) {
            SnackbarManager.show(nexusFailureMessage(error, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage))
        } finally {
            // Both are cleared in every outcome, so the loading display ends with the coroutine.
            importProgress.value = null
            loadingMessage.value = null
        }
    }
}

/** Downloads [file] of [reference]'s mod (through the website when the account needs its key) and imports it as the mod's install. */
private suspend fun downloadAndImport(
    context: Context,
    nexusAuthState: State<NexusAuthState>,
    libraryItem: LibraryItem,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
    dao: ModDao,
    reference: NexusModReference,
    modInfo: NexusModInfo,
    file: NexusModFile,
    onProgress: (ModImportProgress) -> Unit,
): ModInstall {
    // The archive goes into the app cache under a name built from the mod id, file id and file
    // name, so different files get different paths. The finally below deletes it whether the
    // import succeeded or failed.
    val archive = File(context.cacheDir, "nexus-${reference.modId}-${file.fileId}-${file.fileName}")
    try {
        // premium is null when no account is known, and is passed on as it is.
        val premium = nexusAuthState.value.account?.isPremium
        val links = try {
            apiClient.getDownloadLinks(reference, premium)
        } catch (error: NexusApiException) {
            // Only DOWNLOAD_AUTHORIZATION_REQUIRED falls back to the website; every other API
            // error goes straight to the caller.
            if (error.reason != NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_REQUIRED) throw error
            loadingMessage.value = context.getString(R.string.nexus_waiting_for_website)
            // The retry uses the reference delivered by the website's link, not the original one,
            // and this call suspends until that link arrives.
            apiClient.getDownloadLinks(authorizeOnWebsite(context, libraryItem.appId, reference, websiteAuthorizationWaiters), premium)
        }
        // The first link is used. An empty list fails with a NexusApiException that carries the
        // file name.
        val link = links.firstOrNull() ?: throw NexusApiException("${file.name}: no download link")
        apiClient.download(link, archive)
        // An earlier import of the same Nexus mod and file is found by its stored ids. A reimport
        // then reuses that installId instead of adding a second install.
        val existing = dao.getInstallsForApp(libraryItem.appId).firstOrNull {
            it.nexusModId == reference.modId.toInt() && it.nexusFileId == file.fileId.toInt()
        }
        // With no earlier install the id is nexus-<modId>-<fileId>. The size is the length of the
        // downloaded archive.
        val request = LocalModImportRequest(
            existing?.installId ?: "nexus-${reference.modId}-${file.fileId}", libraryItem.appId, LocalModSourceType.ARCHIVE,
            modInfo.name, file.fileName, file.version, archive.length(),
        )
        // The import sees only a local archive, so the Nexus source and ids are set on its result
        // afterwards. The ids are stored as Int, matching the comparison in the lookup above.
        val install = NexusModManager.importLocalMod(context, request, listOf(Uri.fromFile(archive)), onProgress).copy(
            source = ModInstallSource.NEXUS.name,
            nexusGameDomain = reference.gameDomain,
            nexusModId = reference.modId.toInt(),
            nexusFileId = file.fileId.toInt(),
        )
        // Upserted, so the row carries the Nexus ids that the lookup above matches on the next
        // download of this file.
        dao.upsertInstall(install)
        return install
    } finally {
        archive.delete()
    }
}

/**
 * Opens [reference]'s file page on the Nexus website, whose "Mod Manager Download" sends an `nxm://`
 * link with the key an account without premium needs, and waits for it (the dialog's inbox receiver
 * completes the waiter).
 */
private suspend fun authorizeOnWebsite(
    context: Context,
    appId: String,
    reference: NexusModReference,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
): NexusModReference {
    val waiter = CompletableDeferred<NexusModReference>()
    // The waiter is registered before the browser opens, so a link that comes back quickly already
    // finds it. A second request for the same file replaces the earlier waiter in the map.
    websiteAuthorizationWaiters[NexusDownloadLinkInbox.fileKey(reference)] = waiter
    // Tells the inbox which app and file to expect.
    NexusDownloadLinkInbox.expect(appId, reference)
    // A trailing slash is trimmed from the configured base, so the path joins it with exactly one
    // slash.
    val page = "${PrefManager.nexusWebBaseUrl.trimEnd('/')}/${reference.gameDomain}/mods/${reference.modId}?tab=files&file_id=${reference.fileId}&nmm=1"
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    // Suspends until the receiver completes the waiter. There is no timeout here, so an unanswered
    // wait ends only when the caller's coroutine is cancelled.
    return waiter.await()
}

/** What a download link the user started on the website names, read from the API; the account must be connected. */
internal suspend fun resolveBrowserFirstDownload(apiClient: NexusApiClient, reference: NexusModReference): BrowserFirstNexusResolution {
    // expires is in seconds and is scaled to milliseconds to compare with the clock. A link with
    // no authorization counts as expiring at 0, so it is always Expired.
    if ((reference.downloadAuthorization?.expires ?: 0) * 1000 < System.currentTimeMillis()) return BrowserFirstNexusResolution.Expired
    return try {
        // If the mod no longer lists the file id, the result is MissingFile, and the mod info is
        // not read.
        val file = apiClient.getModFiles(reference).firstOrNull { it.fileId == reference.fileId } ?: return BrowserFirstNexusResolution.MissingFile
        BrowserFirstNexusResolution.Resolved(reference, apiClient.getModInfo(reference), file)
    } catch (error: NexusApiException) {
        // Any API failure makes the link Invalid. Exceptions that aren't a NexusApiException still
        // reach the caller.
        BrowserFirstNexusResolution.Invalid
    }
}

/**
 * Returns a new state holding null on each call, shared with nothing else.
 */
private fun mutableStateOfNull(): MutableState<String?> = androidx.compose.runtime.mutableStateOf(null)

/** A collection's mods: each can be left out before the chosen ones are imported in turn. */
@Composable
internal fun CollectionSelectionContent(
    collectionQueue: SnapshotStateMap<String, CollectionQueueItem>,
    context: Context,
    libraryItem: LibraryItem,
    nexusAuthState: State<NexusAuthState>,
    nexusUserInfo: NexusUserInfo?,
    scope: CoroutineScope,
    dao: ModDao,
    gameRootDir: File,
    winePrefix: String,
    defaultDraft: RecipeDraft,
    apiClient: NexusApiClient,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    bethesdaGame: MutableState<BethesdaGame?>,
    healthReport: MutableState<ModHealthReport?>,
    selectedCollectionKeys: MutableState<Set<String>>,
    collectionPaused: MutableState<Boolean>,
    collectionImportRunning: MutableState<Boolean>,
    activeCollectionInstallId: MutableState<String?>,
    collectionCancelRequested: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<ModImportProgress?>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    selectedInstall: MutableState<ModInstall?>,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    placementChoice: MutableState<PlacementChoice>,
    profileApplyInProgress: MutableState<Boolean>,
    modApplyInProgress: MutableState<Boolean>,
    diagnosticsPaused: MutableState<Boolean>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    conflictReports: MutableState<List<ModFileConflictReport>>,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    pendingProfileApply: MutableState<PendingProfileApply?>,
    pending: PendingCollectionSelection,
) {
    // The filter resets to ALL whenever a different collection becomes pending.
    val filter = remember(pending) { mutableStateOf(CollectionDisplayFilter.ALL) }
    // Each new collection starts with its required mods checked and its optional ones unchecked,
    // replacing any earlier checks.
    LaunchedEffect(pending) { selectedCollectionKeys.value = pending.mods.filterNot { it.optional }.map { it.key }.toSet() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(pending.collection.name, style = MaterialTheme.typography.titleMedium)
        BoxWithConstraints { CollectionSelectionBoxContent(CollectionDisplayFilter.entries, filter.value, filter)(this) }
        // Only mods the filter shows get rows. Checked mods that the filter hides stay selected
        // and are still imported.
        pending.mods.filter(filter.value::shows).forEach { mod ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = mod.key in selectedCollectionKeys.value,
                    onCheckedChange = { on -> selectedCollectionKeys.value = if (on) selectedCollectionKeys.value + mod.key else selectedCollectionKeys.value - mod.key },
                    enabled = !collectionImportRunning.value,
                )
                val queued = collectionQueue[mod.key]
                // Once the mod has a queue row, that row's detail follows the name and version.
                Text(listOfNotNull(mod.name, mod.file.version, queued?.detail).joinToString(" · "), Modifier.weight(1f))
            }
        }
        if (collectionImportRunning.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Pause holds the loop only between mods; a mod already downloading carries on.
                RingTextButton(onClick = { collectionPaused.value = !collectionPaused.value }) {
                    Text(stringResource(if (collectionPaused.value) R.string.nexus_collection_resume else R.string.nexus_collection_pause))
                }
                // Cancel also takes effect between mods: the current mod finishes, the loop stops,
                // and the profile apply after it is skipped.
                RingTextButton(onClick = { collectionCancelRequested.value = true }) { Text(stringResource(R.string.cancel)) }
            }
        } else {
            RingTextButton(onClick = {
                scope.launch {
                    collectionImportRunning.value = true
                    // Running is set and any old cancel request is cleared before the loop starts.
                    collectionCancelRequested.value = false
                    // The checks wait until the collection is in, as they do for an apply.
                    diagnosticsPaused.value = true
                    try {
                        // Imports the checked mods in the collection's own order.
                        for (mod in pending.mods.filter { it.key in selectedCollectionKeys.value }) {
                            // Polls every 250 ms while paused; a cancel request also ends the
                            // wait.
                            while (collectionPaused.value && !collectionCancelRequested.value) delay(250)
                            if (collectionCancelRequested.value) break
                            // Marks the mod being imported as active in the dialog's state.
                            activeCollectionInstallId.value = mod.key
                            // The row shows QUEUED at 0 with the importing text until progress
                            // reports come in through queueImportProgress.
                            collectionQueue.updateQueue(context, mod, CollectionQueueStatus.QUEUED, 0f, context.getString(R.string.nexus_status_importing))
                            try {
                                val install = downloadAndImport(
                                    context, nexusAuthState, libraryItem, websiteAuthorizationWaiters, apiClient, loadingMessage, dao,
                                    mod.reference, mod.modInfo, mod.file,
                                ) { queueImportProgress(mod, it, context, collectionQueue) }
                                // Each mod goes where its archive's layout and the game's folders say, so the profile's apply can deploy it.
                                val placementContext = detectNexusModsPlacement(gameRootDir, libraryItem, "", listOf(ResolvedModTargetRoot(ModTargetRootType.GAME_DIR, gameRootDir))).second
                                // The plan uses the install's archive entries, with no option
                                // choices and without approval for risky plans.
                                val placement = planNexusModsPlacement(libraryItem, NexusModManager.archiveEntries(install), emptyMap(), placementContext, false)
                                // If the plan gives no drafts, the default draft is used, so every
                                // imported mod gets at least one recipe.
                                val drafts = automaticDraftsFor(placement, libraryItem.name, emptyList(), defaultDraft).ifEmpty { listOf(defaultDraft) }
                                // Replaces every recipe the install had, keyed by its installId.
                                dao.replaceRecipes(install.installId, drafts.map { it.toRecipe(install.installId) })
                                collectionQueue.updateQueue(context, mod, CollectionQueueStatus.DONE, 1f, context.getString(R.string.nexus_collection_mod_done))
                            } catch (error: Exception) {
                                // A failure is recorded on that mod's row with the user-facing
                                // message, and the loop moves on to the next mod.
                                collectionQueue.updateQueue(
                                    context, mod, CollectionQueueStatus.FAILED, 0f,
                                    nexusFailureMessage(error, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage),
                                )
                            }
                        }
                    } finally {
                        // Cleared in every outcome, including cancellation of the coroutine, so
                        // the list's buttons come back and the checks resume.
                        activeCollectionInstallId.value = null
                        collectionImportRunning.value = false
                        diagnosticsPaused.value = false
                        loadingMessage.value = null
                    }
                    if (!collectionCancelRequested.value) {
                        // Without a cancel, the profile order is applied with overwrite not
                        // allowed, so conflicting files raise the overwrite confirmation first.
                        // applyProfileOrder does nothing while another apply is running.
                        applyProfileOrder(
                            context, scope, profileApplyInProgress, modApplyInProgress, libraryItem, diagnosticsPaused, loadingMessage,
                            pendingCollectionSelection, conflictReports, dao, winePrefix, gameRootDir, bethesdaGame, bethesdaPlugins,
                            bethesdaPluginIssues, bethesdaPluginAssetIssues, pendingProfileApply, healthReport, false,
                        )
                    }
                }
            }, enabled = selectedCollectionKeys.value.isNotEmpty()) {
                // The count includes checked mods the filter hides; the button is disabled when
                // none are checked.
                Text(stringResource(R.string.nexus_collection_import, selectedCollectionKeys.value.size))
            }
        }
    }
}
