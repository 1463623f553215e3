/*
 * Builds the mod-management dialog body from state that is hoisted to the caller and passed in as
 * holders. A header row with a close button comes first, then the summary bar and the tab strip.
 * Below them sits a weighted scrolling column whose sections depend on `selectedTab`, and a status
 * bar appears at the bottom only while there is a message. Sections receive plain values read from
 * the holders plus lambdas that forward the same `MutableState` objects to top-level helpers, so
 * one tab's actions change what another tab shows. For example, choosing a mod on the Mods or
 * Issues tab fills `selectedInstall`, which the Placement tab then renders. The only state created
 * here is one scroll state per tab.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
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
import app.jalmetra.mods.LocalModSourceType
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
import app.jalmetra.mods.NexusConnectionState
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.NexusUserInfo
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.reviewedPlanOrNull
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.focusOnOpen
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Body of the Nexus mods dialog: header, summary bar, tabs, the selected tab's
// sections and the import status bar.
@Composable
internal fun NexusModsDialogInnerContent(
    profileEnabledByInstallId: Map<String, Boolean>,
    activeProfile: ModProfile?,
    activeDownload: ModDownloadInfo?,
    issueCount: Int,
    selectedTab: MutableState<ManageModsTab>,
    activeImportProgress: ModImportProgress?,
    context: Context,
    onDismissRequest: () -> Unit,
    libraryItem: LibraryItem,
    collectionImportRunning: MutableState<Boolean>,
    installs: State<List<ModInstall>>,
    diagnosticsLoading: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    localImportRetryInstallId: MutableState<String?>,
    localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    nexusAuthErrorMessage: String?,
    nexusAuthState: State<NexusAuthState>,
    scope: CoroutineScope,
    apiClient: NexusApiClient,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    websiteAuthorizationWaiters: MutableMap<String, CompletableDeferred<NexusModReference>>,
    defaultDraft: RecipeDraft,
    dao: ModDao,
    gameRootDir: File,
    winePrefix: String,
    profiles: State<List<ModProfile>>,
    priorityByInstallId: Map<String, Int>,
    bethesdaGame: MutableState<BethesdaGame?>,
    healthReport: MutableState<ModHealthReport?>,
    healthLoading: MutableState<Boolean>,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
    nexusAuthActionInProgress: MutableState<Boolean>,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    nexusUrl: MutableState<String>,
    progress: MutableFloatState,
    importProgress: MutableState<ModImportProgress?>,
    selectedInstall: MutableState<ModInstall?>,
    placementChoice: MutableState<PlacementChoice>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    configurationDraftLoaded: MutableState<Boolean>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    automaticOptionSelections: MutableState<Map<String, String>>,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    fomodSelectionDraft: MutableState<Map<String, Set<String>>>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    collectionQueue: SnapshotStateMap<String, CollectionQueueItem>,
    nexusUserInfo: NexusUserInfo?,
    selectedCollectionKeys: MutableState<Set<String>>,
    collectionPaused: MutableState<Boolean>,
    activeCollectionInstallId: MutableState<String?>,
    collectionCancelRequested: MutableState<Boolean>,
    profileApplyInProgress: MutableState<Boolean>,
    modApplyInProgress: MutableState<Boolean>,
    diagnosticsPaused: MutableState<Boolean>,
    conflictReports: MutableState<List<ModFileConflictReport>>,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    pendingProfileApply: MutableState<PendingProfileApply?>,
    pendingProfileNameEdit: MutableState<PendingProfileNameEdit?>,
    pendingProfileDelete: MutableState<ModProfile?>,
    placementNeededInstallIds: MutableState<Set<String>>,
    activeDownloads: State<Map<String, ModDownloadInfo>>,
    placementApplyStatusMessage: MutableState<String?>,
    roots: List<ResolvedModTargetRoot>,
    lastPlacementDrafts: MutableState<List<RecipeDraft>>,
    automaticPlacementLoading: MutableState<Boolean>,
    placementPlanPreview: MutableState<PlacementPlanPreview?>,
    selectedOwnership: MutableState<ModOwnershipManifest?>,
    placementOwnershipManifests: MutableState<List<ModOwnershipManifest>>,
    selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    placementApplyFailure: MutableState<PlacementApplyFailure?>,
    pendingApply: MutableState<PendingApply?>,
) {
    // The outer column fills the dialog. Only the content column further down is weighted, so the
    // header, summary bar, tabs and status bar keep their natural heights and the selected tab's
    // content takes whatever height is left.
    Column(modifier = Modifier.fillMaxSize()) {
        // The header row uses fixed padding and spacing, so the icon, title block and close button
        // keep the same 12dp gaps for any game name.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon is decorative and has a null content description, so accessibility services
            // skip it and announce only the title text.
            Icon(
                Icons.Default.Extension,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // `weight(1f)` gives the title block all the width that the icon and button leave
            // free. Combined with the single-line ellipsis on the game name, a long name is cut
            // short instead of pushing the close button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.option_manage_mods),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // This shows the library item's name under the fixed dialog title, truncated to
                // one line.
                Text(
                    text = libraryItem.name,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Closing goes through `requestDialogDismiss` with the context and the
            // `collectionImportRunning` holder instead of calling `onDismissRequest` directly. Any
            // dismissal from this button therefore follows whatever rules that helper applies to
            // the collection-import flag. The `focusOnOpen` modifier is attached to this button
            // and to no other element here.
            RingTextButton(
                onClick = { requestDialogDismiss(context, onDismissRequest, collectionImportRunning) },
                modifier = Modifier.focusOnOpen(),
            ) {
                // The label comes from a string resource, so the button text follows the app's
                // locale.
                Text(stringResource(R.string.close))
            }
        }
        // A full-width divider separates the header from the summary bar and the tabs.
        HorizontalDivider()

        // The summary bar receives values read from the holders here, not the holders themselves.
        // Reading `installs`, `diagnosticsLoading` and `loadingMessage` during composition makes
        // this function recompose when any of them changes. The arguments are positional, so their
        // order must match `ManageModsSummaryBar`'s parameter list.
        ManageModsSummaryBar(
            installs.value,
            profileEnabledByInstallId,
            activeProfile,
            activeDownload,
            issueCount,
            diagnosticsLoading.value,
            loadingMessage.value,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        )
        // The tab callback only writes `selectedTab`. That single write switches both the content
        // branch and the scroll state chosen below on the next recomposition.
        ManageModsTabs(selectedTab.value, { selectedTab.value = it })

        // Each tab keeps its own scroll position.
        val importScrollState = rememberScrollState()
        // All four scroll states are remembered on every composition, including for hidden tabs.
        // The remembered calls therefore stay in a fixed order, and each tab finds its old offset
        // when it is shown again.
        val modsScrollState = rememberScrollState()
        // This is the scroll state for the Placement tab, kept alive while other tabs are shown.
        val placementScrollState = rememberScrollState()
        // This is the scroll state for the Issues tab, kept alive while other tabs are shown.
        val issuesScrollState = rememberScrollState()
        // This `when` is used as an expression and has no `else` branch, so it must cover every
        // `ManageModsTab` value. A new tab will not compile until it is given a scroll state here.
        val selectedScrollState = when (selectedTab.value) {
            ManageModsTab.IMPORT -> importScrollState
            ManageModsTab.MODS -> modsScrollState
            ManageModsTab.PLACEMENT -> placementScrollState
            ManageModsTab.ISSUES -> issuesScrollState
        }

        // The modifier order matters here. `weight(1f)` sizes the column inside the outer column,
        // `verticalScroll` comes next, and `padding(20.dp)` is applied after it. The 20dp padding
        // is therefore part of the scrolled content and moves with it, not a fixed inset around
        // the viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(selectedScrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This statement form has no `else` branch either, so each tab value maps to exactly
            // one branch of sections.
            when (selectedTab.value) {
                // On the Import tab, the local import section is always shown, followed by the
                // Nexus account section. The URL import and the pending-selection sections are
                // shown only while the account is connected.
                ManageModsTab.IMPORT -> {
                    // The three callbacks are identical except for the `LocalModSourceType` value.
                    // Each one passes all three launchers and `localImportRetryInstallId` to
                    // `launchLocalSourcePicker`, which receives the source type that decides
                    // between them.
                    LocalModImportSection(
                        {
                            launchLocalSourcePicker(
                                localArchiveLauncher, localFilesLauncher, localFolderLauncher,
                                localImportRetryInstallId, LocalModSourceType.ARCHIVE,
                            )
                        },
                        {
                            launchLocalSourcePicker(
                                localArchiveLauncher, localFilesLauncher, localFolderLauncher,
                                localImportRetryInstallId, LocalModSourceType.FILES,
                            )
                        },
                        {
                            launchLocalSourcePicker(
                                localArchiveLauncher, localFilesLauncher, localFolderLauncher,
                                localImportRetryInstallId, LocalModSourceType.FOLDER,
                            )
                        },
                    )
                    // The section receives values derived from a single auth state. "Connecting"
                    // is true only when `connection` equals `CONNECTING`, while the account name
                    // and premium flag are null when there is no account. The connect, cancel and
                    // disconnect actions all share `nexusAuthActionInProgress`. Only disconnect
                    // also receives the pending file and collection selection holders.
                    NexusOAuthAccountSection(
                        nexusAuthState.value.isConnected,
                        nexusAuthState.value.connection == NexusConnectionState.CONNECTING,
                        nexusAuthState.value.account?.name,
                        nexusAuthState.value.account?.isPremium,
                        nexusAuthErrorMessage,
                        nexusAuthActionInProgress.value,
                        { connectNexusAccount(scope, nexusAuthActionInProgress, context, nexusAuthState) },
                        { cancelNexusAuthorization(scope, nexusAuthActionInProgress) },
                        {
                            disconnectNexusAccount(
                                scope, nexusAuthActionInProgress, context,
                                pendingFileSelection, pendingCollectionSelection,
                            )
                        },
                    )
                    // When the auth state reports no connection, the URL field and both
                    // pending-selection sections are left out of composition. Their holders keep
                    // their values, so the sections return with the same content once the account
                    // is connected again.
                    if (nexusAuthState.value.isConnected) {
                        // The text field is bound to `nexusUrl` through the value and setter
                        // lambdas. The import action passes the `nexusUrl` holder itself, so the
                        // import reads whatever text is current when it runs rather than the text
                        // captured at composition.
                        ImportSection(
                            nexusUrl.value,
                            { nexusUrl.value = it },
                            {
                                // `importFromNexusUrl` receives the state objects, not their
                                // values. These include both pending-selection holders,
                                // `selectedTab` and the full set of placement and FOMOD draft
                                // holders. Anything it writes to them appears in this dialog on
                                // the next recomposition, with no callback returning a result
                                // here.
                                importFromNexusUrl(
                                    context, scope, nexusAuthState, nexusUrl, apiClient, loadingMessage,
                                    progress, importProgress, pendingFileSelection, pendingCollectionSelection,
                                    selectedTab, nexusAuthenticationUnavailableMessage,
                                    nexusAdultContentBlockedMessage, libraryItem, websiteAuthorizationWaiters,
                                    selectedInstall, placementChoice, recipeDrafts, defaultDraft,
                                    configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                                    riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult,
                                    dao, archiveEntries, selectedFomodInstaller, fomodEnvironment,
                                    gameRootDir, winePrefix,
                                )
                            },
                        )
                        // This section appears only while a file choice is pending. Each chosen
                        // file starts its own `importFile` call, built from the pending reference
                        // and mod info.
                        pendingFileSelection.value?.let { pending ->
                            FileSelectionSection(pending) { file ->
                                // The download authorization only applies to the file it was issued for.
                                val authorization = pending.reference.downloadAuthorization
                                    ?.takeIf { pending.reference.fileId == file.fileId }
                                // The reference is copied with the chosen file's id. Suppose the
                                // pending reference carries file id 10 with an authorization.
                                // Picking file 10 keeps that authorization, while picking file 12
                                // yields a reference with file id 12 and a null authorization. The
                                // mod info and the chosen file object are passed along unchanged.
                                importFile(
                                    scope, context, nexusAuthState, libraryItem, websiteAuthorizationWaiters,
                                    apiClient, loadingMessage, progress, importProgress, selectedInstall,
                                    pendingFileSelection, selectedTab, placementChoice, recipeDrafts,
                                    defaultDraft, configurationDraftLoaded, reviewedPlacementPlan,
                                    automaticOptionSelections, riskyAutomaticPlanApproved, fomodSelectionDraft,
                                    automaticPlacementResult, dao, archiveEntries, selectedFomodInstaller,
                                    fomodEnvironment, gameRootDir, winePrefix,
                                    nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage,
                                    pending.reference.copy(
                                        fileId = file.fileId,
                                        downloadAuthorization = authorization,
                                    ),
                                    pending.modInfo,
                                    file,
                                )
                            }
                        }
                        // The collection view receives the pending collection together with the
                        // shared queue map and the control flags for paused, cancel requested,
                        // running and the active install id. It also gets the diagnostics holders,
                        // so a collection run can update the same plugin, conflict and health
                        // state that the Issues tab shows.
                        pendingCollectionSelection.value?.let { pending ->
                            CollectionSelectionContent(
                                collectionQueue, context, libraryItem, nexusAuthState, nexusUserInfo, scope,
                                dao, gameRootDir, winePrefix, defaultDraft, apiClient,
                                nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage,
                                websiteAuthorizationWaiters, bethesdaGame, healthReport, selectedCollectionKeys,
                                collectionPaused, collectionImportRunning, activeCollectionInstallId,
                                collectionCancelRequested, loadingMessage, progress, importProgress,
                                recipeDrafts, selectedInstall, archiveEntries, selectedFomodInstaller,
                                placementChoice, profileApplyInProgress, modApplyInProgress, diagnosticsPaused,
                                pendingCollectionSelection, conflictReports, bethesdaPlugins,
                                bethesdaPluginIssues, bethesdaPluginAssetIssues, pendingProfileApply,
                                pending,
                            )
                        }
                    }
                }

                // The Mods tab shows the profile list above the installed-mods list. Both sections
                // act on the active profile passed into this function.
                ManageModsTab.MODS -> {
                    // Activating and creating profiles call helpers directly. Rename and delete
                    // only record a request, as a `PendingProfileNameEdit` prefilled with the
                    // profile's current name or as the profile in `pendingProfileDelete`. No
                    // confirmation UI for those requests is composed here.
                    ProfilesSection(
                        profiles.value,
                        activeProfile,
                        { activateProfile(scope, dao, libraryItem, context, installs, it) },
                        { startNewProfile(context, profiles, pendingProfileNameEdit) },
                        { profile -> pendingProfileNameEdit.value = PendingProfileNameEdit(profile, profile.name) },
                        { profile -> pendingProfileDelete.value = profile },
                    )
                    // The install list also receives `placementNeededInstallIds` and the key set
                    // of `activeDownloads`. Rows can therefore reflect a pending placement or a
                    // running download, keyed by the same strings those holders use.
                    InstalledModsSection(
                        installs.value,
                        priorityByInstallId,
                        profileEnabledByInstallId,
                        selectedInstall.value,
                        placementNeededInstallIds.value,
                        activeDownloads.value.keys,
                        {
                            // Selecting a row passes `selectedTab` along with every placement and
                            // FOMOD draft holder. The same call, with the same arguments, appears
                            // in three places on the Issues tab, so a change to its parameters
                            // must be made in all four places.
                            selectInstallForPlacement(
                                selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft, scope,
                                configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                                riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, dao,
                                context, placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
                                fomodEnvironment, gameRootDir, winePrefix, selectedTab, it,
                            )
                        },
                        { install, enabled ->
                            setInstallEnabled(
                                scope, activeProfile, dao, libraryItem, context, gameRootDir, winePrefix,
                                install, enabled,
                            )
                        },
                        { removeInstall(scope, context, gameRootDir, winePrefix, selectedInstall, it) },
                        {
                            // Reimport receives both the Nexus inputs (auth state, API client,
                            // authorization waiters, pending file selection) and the three local
                            // pickers with the retry install id. One callback therefore covers
                            // installs from either kind of source.
                            reimportInstall(
                                libraryItem, context, scope, loadingMessage, progress, importProgress,
                                selectedInstall, selectedTab, placementChoice, recipeDrafts, defaultDraft,
                                configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                                riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, dao,
                                archiveEntries, selectedFomodInstaller, fomodEnvironment, gameRootDir, winePrefix,
                                localArchiveLauncher, localFilesLauncher, localFolderLauncher,
                                localImportRetryInstallId, nexusAuthState, websiteAuthorizationWaiters, apiClient,
                                pendingFileSelection, nexusAuthenticationUnavailableMessage,
                                nexusAdultContentBlockedMessage, it,
                            )
                        },
                        { install, direction ->
                            moveInstallPriority(scope, activeProfile, dao, libraryItem, installs, install, direction)
                        },
                        {
                            // This is the same `applyProfileOrder` call as the Issues tab's, with
                            // the final argument `false` in both places.
                            applyProfileOrder(
                                context, scope, profileApplyInProgress, modApplyInProgress, libraryItem,
                                diagnosticsPaused, loadingMessage, pendingCollectionSelection, conflictReports,
                                dao, winePrefix, gameRootDir, bethesdaGame, bethesdaPlugins, bethesdaPluginIssues,
                                bethesdaPluginAssetIssues, pendingProfileApply, healthReport, false,
                            )
                        },
                    )
                }

                // The Placement tab can only work on one selected install. Without a selection it
                // shows an empty-state hint instead.
                ManageModsTab.PLACEMENT -> {
                    // Reading `selectedInstall.value` into a local `val` allows the null check to
                    // smart-cast it, which a `MutableState` property read does not permit. The
                    // lambdas below also capture this install, for example `install.installId`
                    // passed to `restorePreviousDeployment`, rather than rereading the holder.
                    val install = selectedInstall.value
                    if (install != null) {
                        // Preset options are recomputed on every composition from the game name,
                        // the current archive entries and the default draft, with no caching here.
                        val presetOptions = placementPresetOptions(
                            libraryItem.name,
                            archiveEntries.value,
                            defaultDraft,
                        )
                        // Before any automatic placement result exists, the section is given an
                        // empty result with no candidates, so it never receives null. A reviewed
                        // plan always wins over the preview. The preview is used only when its
                        // `installId` matches and its drafts equal `recipeDrafts.toList()` element
                        // by element, so editing any draft drops it.
                        val automaticPlacement = automaticPlacementResult.value
                            ?: AutomaticPlacementResult(emptyList(), null, emptyList())
                        // Fall back to the preview only while it still matches this install and its drafts.
                        val previewPlan = reviewedPlacementPlan.value
                            ?: placementPlanPreview.value
                                ?.takeIf { it.installId == install.installId && it.drafts == recipeDrafts.toList() }
                                ?.plan
                        // This maps install ids to mod names for display. If two installs share an
                        // id, `associate` keeps the name of the later one.
                        val installNames = installs.value.associate { it.installId to it.modName }
                        // A stored placement failure is shown on this tab only when it belongs to
                        // the selected install. For any other install the section receives an
                        // empty error map, while the failure itself stays in its holder.
                        val applyErrors = placementApplyFailure.value
                            ?.takeIf { it.installId == install.installId }
                            ?.errors
                            ?: emptyMap()
                        // All arguments are positional, and many neighbouring ones share a type,
                        // such as the lambdas taking `drafts` or the various `Boolean` flags.
                        // Their order must therefore match `PlacementSection`'s parameter list
                        // exactly.
                        PlacementSection(
                            install,
                            archiveEntries.value,
                            selectedFomodInstaller.value,
                            fomodEnvironment.value,
                            defaultDraft,
                            roots,
                            recipeDrafts,
                            presetOptions,
                            automaticPlacement,
                            automaticPlacementLoading.value,
                            automaticOptionSelections.value,
                            { groupId, sourceDirectory ->
                                placementApplyStatusMessage.value = null
                                // Changing an automatic option clears the status message and the
                                // reviewed plan, like the draft edits below it. After that, the
                                // preview fallback applies only if it still matches.
                                reviewedPlacementPlan.value = null
                                // Any change to an option group also forces the placement mode to
                                // `AUTOMATIC`, even if another mode was selected.
                                placementChoice.value = PlacementChoice.AUTOMATIC
                                // Adding a pair to a map replaces an existing key. For example,
                                // selections `{"a" to "x"}` with group "a" set to "y" become `{"a"
                                // to "y"}`, while a new group id is added alongside the existing
                                // ones. A new map is assigned so the state holder registers the
                                // change.
                                val updatedSelections = automaticOptionSelections.value + (groupId to sourceDirectory)
                                automaticOptionSelections.value = updatedSelections
                            },
                            riskyAutomaticPlanApproved.value,
                            { approved ->
                                placementApplyStatusMessage.value = null
                                // Toggling risk approval clears only the status message. It does
                                // not clear the reviewed plan or change the placement mode.
                                riskyAutomaticPlanApproved.value = approved
                            },
                            previewPlan,
                            fomodSelectionDraft.value,
                            { fomodSelectionDraft.value = it },
                            selectedOwnership.value,
                            placementOwnershipManifests.value,
                            installNames,
                            selectedPreviousOwnership.value?.let(::reviewedPlanOrNull) != null,
                            {
                                // Whether this restore action is offered depends on the preceding
                                // argument. That argument is true only when a previous ownership
                                // manifest is selected and `reviewedPlanOrNull` returns a plan for
                                // it.
                                restorePreviousDeployment(
                                    scope, installs, modApplyInProgress, profileApplyInProgress, context,
                                    activeProfile, dao, libraryItem, gameRootDir, winePrefix, diagnosticsPaused,
                                    loadingMessage, selectedInstall, selectedOwnership, selectedPreviousOwnership,
                                    reviewedPlacementPlan, healthReport, install.installId,
                                )
                            },
                            placementChoice.value,
                            lastPlacementDrafts.value.isNotEmpty(),
                            { choice ->
                                selectPlacementChoice(
                                    recipeDrafts, presetOptions, libraryItem, defaultDraft,
                                    placementApplyStatusMessage, reviewedPlacementPlan, placementChoice,
                                    automaticPlacementResult, archiveEntries, lastPlacementDrafts, choice,
                                )
                            },
                            { candidate ->
                                applyAutomaticCandidate(
                                    recipeDrafts, libraryItem, defaultDraft, placementApplyStatusMessage,
                                    placementChoice, reviewedPlacementPlan, archiveEntries, candidate,
                                )
                            },
                            { drafts ->
                                applyPresetDrafts(
                                    recipeDrafts, defaultDraft, placementApplyStatusMessage,
                                    reviewedPlacementPlan, placementChoice, drafts,
                                )
                            },
                            {
                                // The preceding argument enables this restore only while
                                // `lastPlacementDrafts` is non-empty. This call also receives
                                // `archiveEntries`, unlike the plain replace and update calls
                                // below.
                                restoreLastPlacementDrafts(
                                    recipeDrafts, defaultDraft, placementApplyStatusMessage,
                                    reviewedPlacementPlan, placementChoice, lastPlacementDrafts, archiveEntries,
                                )
                            },
                            { drafts ->
                                replaceRecipeDrafts(
                                    recipeDrafts, placementApplyStatusMessage, reviewedPlacementPlan,
                                    placementChoice, drafts,
                                )
                            },
                            { index, draft ->
                                updateRecipeDraft(
                                    recipeDrafts, placementApplyStatusMessage, reviewedPlacementPlan, index, draft,
                                )
                            },
                            {
                                // A new draft starts from `defaultDraft`. The status message and
                                // reviewed plan holders are also passed to the helper.
                                addRecipeDraft(
                                    recipeDrafts, defaultDraft, placementApplyStatusMessage, reviewedPlacementPlan,
                                )
                            },
                            { index ->
                                // At least one draft always stays.
                                if (recipeDrafts.size > 1) {
                                    // With only one draft left, the tap does nothing at all, not
                                    // even clearing the status message. When more drafts remain,
                                    // status and reviewed plan are cleared before the removal,
                                    // matching the other edits.
                                    placementApplyStatusMessage.value = null
                                    reviewedPlacementPlan.value = null
                                    // `removeAt` shifts later drafts down, so draft indexes held
                                    // elsewhere refer to different drafts after a removal.
                                    recipeDrafts.removeAt(index)
                                }
                            },
                            { drafts, plan, count ->
                                applyPlanToDrafts(
                                    recipeDrafts, context, placementApplyStatusMessage, placementChoice,
                                    reviewedPlacementPlan, drafts, plan, count,
                                )
                            },
                            placementApplyStatusMessage.value,
                            applyErrors,
                            { plan -> exportPlacementPlan(install, scope, context, plan) },
                            {
                                // Apply receives both the preview and the reviewed plan holders,
                                // the FOMOD installer, the ownership holders,
                                // `placementApplyFailure`, `lastPlacementDrafts` and
                                // `placementNeededInstallIds`. Its outcome reaches this dialog
                                // only through those holders, for example a failure shown on this
                                // tab and on the Issues tab.
                                applyPlacement(
                                    context, recipeDrafts, scope, selectedInstall, roots, placementChoice,
                                    automaticPlacementResult, placementPlanPreview, reviewedPlacementPlan,
                                    selectedFomodInstaller, modApplyInProgress, diagnosticsPaused,
                                    placementApplyStatusMessage, loadingMessage, libraryItem, gameRootDir,
                                    winePrefix, riskyAutomaticPlanApproved, dao, pendingApply, activeProfile,
                                    selectedOwnership, selectedPreviousOwnership, placementApplyFailure,
                                    lastPlacementDrafts, placementNeededInstallIds,
                                )
                            },
                        )
                    } else {
                        // This branch is shown while `selectedInstall` is null. The Mods tab and
                        // the Issues tab's "open placement" actions are the only places here that
                        // set it.
                        EmptyWorkflowSection(
                            stringResource(R.string.nexus_no_mod_selected),
                            stringResource(R.string.nexus_select_mod_from_mods_tab),
                        )
                    }
                }

                // Sections on the Issues tab appear in this order: the apply failure, health,
                // storage, the no-issues note, conflicts, plugin diagnostics and the plugin list.
                // Each one depends on its own condition.
                ManageModsTab.ISSUES -> {
                    // The failure section is shown for whichever install failed, regardless of the
                    // current selection. Its action looks that install up by id, and if the
                    // install is no longer in the list, the tap does nothing.
                    placementApplyFailure.value?.let { failure ->
                        PlacementApplyFailureSection(failure, {
                            installs.value.firstOrNull { it.installId == failure.installId }?.let {
                                selectInstallForPlacement(
                                    selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft, scope,
                                    configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                                    riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, dao,
                                    context, placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
                                    fomodEnvironment, gameRootDir, winePrefix, selectedTab, it,
                                )
                            }
                        })
                    }
                    // The health check reads and writes only `healthLoading` and `healthReport`.
                    // The other actions in this section reuse the install-level helpers from the
                    // other tabs, passing the id or issue each one receives.
                    InstallHealthSection(
                        healthReport.value,
                        healthLoading.value,
                        {
                            runHealthCheck(
                                scope, context, libraryItem, gameRootDir, winePrefix, healthLoading, healthReport,
                            )
                        },
                        {
                            applyProfileOrder(
                                context, scope, profileApplyInProgress, modApplyInProgress, libraryItem,
                                diagnosticsPaused, loadingMessage, pendingCollectionSelection, conflictReports,
                                dao, winePrefix, gameRootDir, bethesdaGame, bethesdaPlugins, bethesdaPluginIssues,
                                bethesdaPluginAssetIssues, pendingProfileApply, healthReport, false,
                            )
                        },
                        { installId ->
                            installs.value.firstOrNull { it.installId == installId }?.let {
                                selectInstallForPlacement(
                                    selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft, scope,
                                    configurationDraftLoaded, reviewedPlacementPlan, automaticOptionSelections,
                                    riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, dao,
                                    context, placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
                                    fomodEnvironment, gameRootDir, winePrefix, selectedTab, it,
                                )
                            }
                            // The tab is switched to Placement even when the id no longer matches
                            // an install. In that case, the Placement tab shows its empty-state
                            // hint.
                            selectedTab.value = ManageModsTab.PLACEMENT
                        },
                        {
                            // Disabling from a health issue also receives the health holders,
                            // unlike the plain enable toggle on the Mods tab, so it can refresh
                            // the report it came from.
                            disableInstallFromHealth(
                                scope, installs, activeProfile, dao, libraryItem, context, gameRootDir, winePrefix,
                                healthLoading, healthReport, it,
                            )
                        },
                        {
                            // This is the same restore helper as on the Placement tab, but here it
                            // receives the id from the health issue instead of the selected
                            // install's id.
                            restorePreviousDeployment(
                                scope, installs, modApplyInProgress, profileApplyInProgress, context,
                                activeProfile, dao, libraryItem, gameRootDir, winePrefix, diagnosticsPaused,
                                loadingMessage, selectedInstall, selectedOwnership, selectedPreviousOwnership,
                                reviewedPlacementPlan, healthReport, it,
                            )
                        },
                        {
                            // Adopting a deployment takes the same apply-in-progress and
                            // diagnostics-paused holders as restore, along with the health report
                            // holder.
                            adoptDeployment(
                                scope, installs, modApplyInProgress, profileApplyInProgress, context, activeProfile, dao,
                                libraryItem, gameRootDir, winePrefix, diagnosticsPaused, loadingMessage, healthReport, it,
                            )
                        },
                        { copyHealthIssueDetails(libraryItem, scope, context, it) },
                    )
                    // Both cleanup actions call `runStorageCleanup` and differ only in the final
                    // `false` or `true` argument. A separate action clears unused storage. All
                    // four actions share `storageLoading` and `storageBreakdown`.
                    StorageCleanupSection(
                        storageBreakdown.value,
                        storageLoading.value,
                        { loadStorageBreakdown(scope, context, libraryItem, storageLoading, storageBreakdown) },
                        {
                            runStorageCleanup(scope, context, libraryItem, storageLoading, storageBreakdown, false)
                        },
                        {
                            runStorageCleanup(scope, context, libraryItem, storageLoading, storageBreakdown, true)
                        },
                        { clearUnusedModStorage(scope, context, libraryItem, storageLoading, storageBreakdown) },
                    )
                    // The no-issues note needs the issue count to be zero, no Bethesda game to be
                    // detected and an empty plugin list. The health and storage sections above it
                    // are shown in every case.
                    if (issueCount == 0 && bethesdaGame.value == null && bethesdaPlugins.value.isEmpty()) {
                        EmptyWorkflowSection(
                            stringResource(R.string.nexus_no_issues_found),
                            stringResource(R.string.nexus_no_issues_description),
                        )
                    }
                    // The conflict summary is shown only while conflict reports exist. Its actions
                    // use the same select, priority-move and disable helpers as elsewhere.
                    if (conflictReports.value.isNotEmpty()) {
                        ConflictSummarySection(
                            conflictReports.value,
                            { installId ->
                                installs.value.firstOrNull { it.installId == installId }?.let {
                                    selectInstallForPlacement(
                                        selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft,
                                        scope, configurationDraftLoaded, reviewedPlacementPlan,
                                        automaticOptionSelections, riskyAutomaticPlanApproved,
                                        fomodSelectionDraft, automaticPlacementResult, dao, context,
                                        placementChoice, libraryItem, archiveEntries, selectedFomodInstaller,
                                        fomodEnvironment, gameRootDir, winePrefix, selectedTab, it,
                                    )
                                }
                            },
                            { install, direction ->
                                moveInstallPriority(
                                    scope, activeProfile, dao, libraryItem, installs, install, direction,
                                )
                            },
                            { disableConflictingInstall(scope, activeProfile, dao, libraryItem, installs, it) },
                        )
                    }
                    // Plugin diagnostics appear when either dependency issues or asset issues
                    // exist. The plugin list below appears for a detected game or any known
                    // plugins.
                    if (bethesdaPluginIssues.value.isNotEmpty() || bethesdaPluginAssetIssues.value.isNotEmpty()) {
                        BethesdaPluginDiagnosticsSection(bethesdaPluginIssues.value, bethesdaPluginAssetIssues.value)
                    }
                    if (bethesdaGame.value != null || bethesdaPlugins.value.isNotEmpty()) {
                        BethesdaPluginsSection(
                            bethesdaGame.value,
                            bethesdaPlugins.value,
                            bethesdaPluginIssues.value,
                            bethesdaPluginAssetIssues.value,
                            { plugin ->
                                val updatedPlugins = bethesdaPlugins.value.map {
                                    // A plugin is toggled by matching `fileName`, so every entry
                                    // with that file name flips its `enabled` flag. The new list
                                    // goes to `writePluginState`, which is passed the
                                    // `bethesdaPlugins` holder, so nothing is assigned to that
                                    // holder here.
                                    if (it.fileName == plugin.fileName) it.copy(enabled = !it.enabled) else it
                                }
                                writePluginState(
                                    winePrefix, libraryItem, scope, bethesdaGame, context, gameRootDir,
                                    bethesdaPlugins, bethesdaPluginIssues, bethesdaPluginAssetIssues, updatedPlugins,
                                )
                            },
                            { plugin, direction ->
                                val index = bethesdaPlugins.value.indexOfFirst { it.fileName == plugin.fileName }
                                // The direction is added to the current index. For example, index
                                // 2 with direction -1 gives 1.
                                val otherIndex = index + direction
                                // Nothing is written when the plugin is not found (index -1) or
                                // when the target falls outside the list. This covers moving the
                                // first plugin up or the last one down.
                                if (index >= 0 && otherIndex >= 0 && otherIndex < bethesdaPlugins.value.size) {
                                    val reorderedPlugins = bethesdaPlugins.value.toMutableList().apply {
                                        // Removing at index 2 and then inserting at 1 swaps the
                                        // plugin with the neighbour above it. For a move down, the
                                        // insert index is still valid after the list shrinks,
                                        // because `otherIndex` is less than the original size.
                                        val moved = removeAt(index)
                                        add(otherIndex, moved)
                                    }
                                    // As with toggling, the reordered list goes through
                                    // `writePluginState` rather than being stored in
                                    // `bethesdaPlugins` directly.
                                    writePluginState(
                                        winePrefix, libraryItem, scope, bethesdaGame, context, gameRootDir,
                                        bethesdaPlugins, bethesdaPluginIssues, bethesdaPluginAssetIssues,
                                        reorderedPlugins,
                                    )
                                }
                            },
                            { first, second ->
                                setBethesdaPluginOrder(
                                    context, bethesdaPlugins, winePrefix, libraryItem, scope, bethesdaGame,
                                    gameRootDir, bethesdaPluginIssues, bethesdaPluginAssetIssues, first, second,
                                )
                            },
                        )
                    }
                }
            }
        }

        // Progress passed in as `activeImportProgress` takes precedence over the local
        // `importProgress` holder.
        val displayedImportProgress = activeImportProgress ?: importProgress.value
        // An active download's display name and its localized status take precedence over
        // `loadingMessage`. When both are absent the message is null, and the status bar is not
        // composed at all.
        val statusMessage = activeDownload?.let {
            "${it.displayName}: ${localizedImportStatus(context, it.status)}"
        } ?: loadingMessage.value
        statusMessage?.let { message ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The progress holder is passed as the state object, not as its float value, so
                // the status content reads the current fraction itself.
                ImportStatusContent(displayedImportProgress, message, progress)
            }
        }
    }
}
