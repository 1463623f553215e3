/*
 * Builds the body of the theme settings dialog as a composable lambda that takes the surrounding
 * padding. It draws a tab row and shows one of four tab bodies. Each body gets plain values read
 * from the dialog's state holders, plus callbacks that write back to those holders or start loads,
 * installs and file pickers in the given scope. Reading state here and writing it from callbacks
 * keeps one owner for dialog state, so confirmation dialogs, pickers and snackbars are driven from
 * outside this function.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import app.jalmetra.service.SteamService
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.ThemeOption
import app.jalmetra.ui.component.FocusOnOpen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content for the Theme settings dialog. Hosts the [ThemeTab] row plus the four tab bodies. Every piece of
 * shared state is owned by [ThemeManagerDialog] and passed in here.
 */
@Composable
internal fun ThemeManagerDialogContent(
    expanded: SnapshotStateList<String>,
    updating: SnapshotStateList<String>,
    scope: CoroutineScope,
    ctx: Context,
    zipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    starterLauncher: ManagedActivityResultLauncher<String, Uri?>,
    signedIn: Boolean,
    themesState: State<List<InstalledTheme>>,
    fontLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    imageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    community: CommunityState,
    store: StoreState,
    dialogHasFocusState: MutableState<Boolean>,
    tabState: MutableState<ThemeTab>,
    themesListedState: State<Boolean>,
    busyState: MutableState<Boolean>,
    scrollToState: MutableState<String?>,
    focusRowState: MutableState<String?>,
    newThemeOpenState: MutableState<Boolean>,
    renameTargetState: MutableState<InstalledTheme?>,
    snackbarHostState: SnackbarHostState,
    deleteTargetState: MutableState<InstalledTheme?>,
    shareBlockedState: MutableState<ShareBlocker?>,
    shareTargetState: MutableState<InstalledTheme?>,
    afterSignInState: MutableState<(() -> Unit)?>,
    signInNeededState: MutableState<Boolean>,
    colorTargetState: MutableState<Pair<String, ThemeOption.Color>?>,
    pendingFontState: MutableState<Pair<String, String>?>,
    pendingImageState: MutableState<Pair<String, String>?>,
    reportTargetState: MutableState<CommunityTheme?>,
    communityDeleteTargetState: MutableState<CommunityTheme?>,
    sharePickerOpenState: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { pad ->
    Column(modifier = Modifier.fillMaxSize().padding(pad)) {
        // The requester is remembered so the same instance survives recomposition. It is attached
        // only to the currently selected tab below, so requesting it always targets the selected
        // tab.
        val tabFocus = remember { FocusRequester() }
        // Gives the tab row focus when the dialog first appears.
        FocusOnOpen(tabFocus)
        // Re-request focus on the selected tab whenever the window focus changes.
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        // The input mode is read here because focus is only forced back for keyboard navigation.
        // Touch users get no focus jump.
        val inputModeManager = LocalInputModeManager.current
        // The effect is keyed on the window focus flag, so it runs again each time the window
        // gains or loses focus. It does nothing on loss.
        LaunchedEffect(windowFocused) {
            // The tab is skipped when the dialog already holds focus elsewhere, so focus on a row
            // the user was on is not stolen.
            if (windowFocused && !dialogHasFocusState.value && inputModeManager.inputMode == InputMode.Keyboard) {
                tabFocus.requestFocus()
            }
        }
        // The selected index is the enum ordinal. This matches the tab positions because the tabs
        // are emitted in entries order, which is ordinal order.
        TabRow(selectedTabIndex = tabState.value.ordinal, modifier = Modifier.fillMaxWidth()) {
            // Only the selected tab carries the focus requester modifier. Clicking another tab
            // moves the requester to it on the next recomposition.
            ThemeTab.entries.forEach { t ->
            Tab(
                modifier = if (tabState.value == t) Modifier.focusRequester(tabFocus) else Modifier,
                selected = tabState.value == t,
                onClick = { tabState.value = t },
                text = { Text(stringResource(t.label), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
            }
        }
        // The tab value is read once, so every branch below works from the same selection within
        // this composition.
        val tab = tabState.value
        when (tab) {
            // Scrolling and focusing happen in two steps. When the list reports it has scrolled,
            // the pending scroll key becomes the focus key and the scroll key is cleared. When it
            // reports focus, the focus key is cleared, so each request is handled once. When a
            // font or image is set, the option with that key decides the picker. A Font option
            // opens the any-type picker. Any other option, or a theme id that is not found, opens
            // the image picker. The theme id and key are stored in the matching pending state
            // first. Sharing passes the signedIn value captured at this composition.
            ThemeTab.INSTALLED -> InstalledThemesTab(
                themes = themesState.value,
                listThemes = themesListedState.value,
                busy = busyState.value,
                expanded = expanded,
                updating = updating,
                scrollToKey = scrollToState.value,
                onScrolled = {
                    focusRowState.value = scrollToState.value
                    scrollToState.value = null
                },
                focusKey = focusRowState.value,
                onFocused = { focusRowState.value = null },
                onAddNew = { newThemeOpenState.value = true },
                onRename = { renameTargetState.value = it },
                onUpdate = { themeId -> updateTheme(updating, scope, snackbarHostState, ctx, themeId) },
                onImportZip = {
                    SteamService.importing = true
                    zipLauncher.launch(
                        arrayOf("application/zip", "application/x-zip-compressed", "application/x-zip", "application/octet-stream")
                    )
                },
                onImportFolder = {
                    SteamService.importing = true
                    folderLauncher.launch(null)
                },
                onSaveStarter = {
                    SteamService.importing = true
                    starterLauncher.launch("jalmetra-starter-theme.zip")
                },
                onToggleExpanded = { id ->
                    if (id in expanded) expanded.remove(id) else expanded.add(id)
                },
                runAction = { block -> scope.runAction(block) },
                onDelete = { deleteTargetState.value = it },
                onShare = { theme ->
                    val signedInNow = signedIn
                    startShare(shareBlockedState, shareTargetState, signedInNow, afterSignInState, signInNeededState, theme)
                },
                onColorChange = { id, option -> colorTargetState.value = id to option },
                onSetFont = { themeId, key ->
                    SteamService.importing = true
                    val isFontOption = themesState.value.find { it.id == themeId }
                        ?.options?.any { it.key == key && it is ThemeOption.Font } == true
                    if (isFontOption) { pendingFontState.value = themeId to key; fontLauncher.launch(arrayOf("*/*")) }
                    else { pendingImageState.value = themeId to key; imageLauncher.launch(arrayOf("image/*")) }
                },
            )
            // Everything the community tab needs to mark already installed entries is worked out
            // from the installed list on each recomposition.
            ThemeTab.COMMUNITY -> {
                // The map is keyed by community id. Only themes flagged as community installed
                // that have a non-null id are included. If two themes share an id, toMap keeps the
                // later one.
                val installedByCommunityId = themesState.value
                    .filter { it.communityInstalled }
                    .mapNotNull { t -> t.communityId?.let { it to t } }
                    .toMap()
                // A sort change reloads from the start only when the new sort differs, so picking
                // the current sort does nothing. Retry starts over when nothing is loaded yet. For
                // example, with zero items it sends reset true; with items already shown it sends
                // reset false and fetches the next page.
                CommunityThemesTab(
                    state = community,
                    installedByCommunityId = installedByCommunityId,
                    signedIn = signedIn,
                    onSearch = { loadCommunity(community, scope, ctx, reset = true) },
                    onSortChange = { sort -> if (sort != community.sort) { community.sort = sort; loadCommunity(community, scope, ctx, reset = true) } },
                    onMineToggle = {
                        requireSignIn(signedIn, afterSignInState, signInNeededState) {
                            // The filter is flipped before the reload, so the reload uses the new
                            // value.
                            community.mineOnly = !community.mineOnly
                            // Reset is true because toggling the filter changes the result set, so
                            // earlier pages no longer apply.
                            loadCommunity(community, scope, ctx, reset = true)
                        }
                    },
                    onLoadMore = { loadCommunity(community, scope, ctx, reset = false) },
                    onRetry = { loadCommunity(community, scope, ctx, reset = community.items.isEmpty()) },
                    onInstall = { item -> installFromCommunity(community, scope, snackbarHostState, ctx, item) },
                    onReport = { item ->
                        requireSignIn(signedIn, afterSignInState, signInNeededState) {
                            // Reporting opens its target only through requireSignIn, like the
                            // mine-only toggle.
                            reportTargetState.value = item
                        }
                    },
                    onDelete = { communityDeleteTargetState.value = it },
                    onShareTheme = { sharePickerOpenState.value = true },
                )
            }
            // This branch pairs store entries with installed themes by name.
            ThemeTab.STEAM_DECK -> {
                // Custom themes are left out, and names are lowercased so matching ignores case.
                // If "Midnight" and "midnight" are both installed, associateBy keeps the later
                // one.
                val installedTabCfgList = themesState.value.filterNot { it.custom }.associateBy { it.name.lowercase() }
                // Refresh starts over only when the list is empty. Otherwise it loads the next
                // page, as retry does on the community tab.
                BrowseThemesTab(
                    st = store,
                    installedByName = installedTabCfgList,
                    updating = updating,
                    onRetry = { loadStore(store, scope, reset = true) },
                    onLoadMore = { loadStore(store, scope, reset = false) },
                    onRefresh = { loadStore(store, scope, reset = store.items.isEmpty()) },
                    onInstall = { item -> installFromStore(store, scope, snackbarHostState, ctx, item) },
                    onUpdate = { themeId -> updateTheme(updating, scope, snackbarHostState, ctx, themeId) },
                )
            }
            // The sounds tab only reports messages back. It gets no theme state.
            ThemeTab.SOUNDS -> {
                // showSnackbar suspends, so each message is shown from a new coroutine in the
                // shared scope rather than in the callback itself.
                ThemeSoundsTab(
                    onMessage = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    },
                )
            }
        }
    }
}
