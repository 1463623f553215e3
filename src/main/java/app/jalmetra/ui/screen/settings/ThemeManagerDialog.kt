/*
 * Hosts the theme manager in a full-width dialog, together with the helper functions its tabs
 * call. ThemeManagerDialog keeps the shared state in remember slots and passes all of it to
 * ThemeManagerDialogContent. A tab acts by setting one of the target or open states. The dialogs
 * composed after the main Dialog show while their state is set and clear it on dismiss or confirm.
 * Longer work runs in the composition's coroutine scope: picker imports through runBusy, per-row
 * installs and updates through launchForRow, and the paged community and store lists through
 * loadCommunity and loadStorePaged, all of which report through state and the snackbar. Sharing
 * goes through requireSignIn, which can hold the action until AccountSignInDialog reports a
 * sign-in.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption
import app.jalmetra.ui.component.ThemedTopBar
import app.jalmetra.ui.component.dialog.AccountSignInDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The theme settings dialog. It owns every piece of state the tabs share ([ThemeManagerDialogContent]
 * draws them), the file pickers, and the dialogs the tabs open (new/rename, delete, share, report,
 * take down, sign-in).
 */
@Composable
fun ThemeManagerDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both lists hold theme ids. updateTheme passes `updating` to launchForRow, which uses it to
    // ignore a second update of the same id while one runs.
    val expanded = remember { mutableStateListOf<String>() }
    val updating = remember { mutableStateListOf<String>() }
    // These are passed down as State objects, not values, so only the parts that read them
    // recompose when the manager's flows emit.
    val themesState = ThemeManager.themes.collectAsState()
    val themesListedState = ThemeManager.themesListed.collectAsState()
    // This is read as a value, so the whole dialog recomposes when it changes. Helpers called from
    // clicks see the value from the latest composition.
    val signedIn = PrefManager.jalmeTraSignedIn.collectAsState().value
    // The community and store state live as long as this dialog does. Closing and reopening the
    // manager starts them unloaded, so each tab fetches again.
    val community = remember { CommunityState() }
    val store = remember { StoreState() }
    // Every opening starts on the installed tab.
    val tabState = remember { mutableStateOf(ThemeTab.INSTALLED) }
    val dialogHasFocusState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val scrollToState = remember { mutableStateOf<String?>(null) }
    val focusRowState = remember { mutableStateOf<String?>(null) }
    val newThemeOpenState = remember { mutableStateOf(false) }
    val renameTargetState = remember { mutableStateOf<InstalledTheme?>(null) }
    val deleteTargetState = remember { mutableStateOf<InstalledTheme?>(null) }
    val shareBlockedState = remember { mutableStateOf<ShareBlocker?>(null) }
    val shareTargetState = remember { mutableStateOf<InstalledTheme?>(null) }
    // This holds the single action requireSignIn deferred. Every way out of the sign-in flow
    // clears it.
    val afterSignInState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val signInNeededState = remember { mutableStateOf(false) }
    val signInOpenState = remember { mutableStateOf(false) }
    // The colour target pairs a theme id with the option being edited. The pending font and image
    // pairs must be set before their pickers launch, because the picker callbacks read them.
    val colorTargetState = remember { mutableStateOf<Pair<String, ThemeOption.Color>?>(null) }
    val pendingFontState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingImageState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val reportTargetState = remember { mutableStateOf<CommunityTheme?>(null) }
    val communityDeleteTargetState = remember { mutableStateOf<CommunityTheme?>(null) }
    val sharePickerOpenState = remember { mutableStateOf(false) }

    // A picker's import runs busy (the import buttons wait) and reports through the snackbar;
    // SteamService.importing ends with the picker.
    fun runBusy(action: suspend () -> String) = scope.launch {
        busyState.value = true
        // The finally clears busyState even when the import throws, so the import buttons come
        // back.
        val message = try { busyMessageBlock(action) } finally { busyState.value = false }
        snackbarHostState.showSnackbar(message)
    }
    // A launcher callback also runs for a cancelled pick, with a null uri. That is why the flag is
    // reset before the null check.
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.importing = false
        if (uri != null) runBusy { zipLauncherBlock(uri, ctx) }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        SteamService.importing = false
        if (uri != null) runBusy { importThemeFolder(uri, ctx, ::installedText) }
    }
    val starterLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        SteamService.importing = false
        if (uri != null) runBusy { starterLauncherBlock(uri, ctx) }
    }
    val fontLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.importing = false
        // The target is read and cleared before the null check, so a cancelled pick also forgets
        // it. Starting another pick requires setting the target again.
        val target = pendingFontState.value
        pendingFontState.value = null
        if (uri != null && target != null) scope.launch { launchFontInstall(target, uri, snackbarHostState, ctx, ::failureText) }
    }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.importing = false
        val target = pendingImageState.value
        pendingImageState.value = null
        if (uri != null && target != null) scope.launch { applyThemeImage(target, uri) }
    }

    // A tab's list is fetched the first time the tab opens.
    LaunchedEffect(tabState.value) {
        // The effect runs again on every tab switch, but the loaded flags limit fetching to the
        // first visit. Because loaders set loaded even after a failure, a failed list is not
        // refetched by switching back. The loads launch in the dialog's scope, not the effect's,
        // so switching away does not cancel them.
        when (tabState.value) {
            ThemeTab.COMMUNITY -> if (!community.loaded) loadCommunity(community, scope, ctx, reset = true)
            ThemeTab.STEAM_DECK -> if (!store.loaded) loadStore(store, scope, reset = true)
            else -> Unit
        }
    }
    // Opening the manager looks for newer versions of the installed store and community themes.
    LaunchedEffect(Unit) { ThemeManager.checkForUpdates() }
    // onDispose runs when the dialog leaves composition, both when it is dismissed and when the
    // settings screen itself goes away.
    DisposableEffect(Unit) { onDispose { ThemeManager.managerClosed() } }

    // usePlatformDefaultWidth = false lets the dialog's content decide its width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                ThemedTopBar(
                    title = { Text(stringResource(R.string.themes_title)) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.themes_close))
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            content = ThemeManagerDialogContent(
                expanded, updating, scope, ctx, zipLauncher, folderLauncher, starterLauncher, signedIn,
                themesState, fontLauncher, imageLauncher, community, store, dialogHasFocusState, tabState,
                themesListedState, busyState, scrollToState, focusRowState, newThemeOpenState,
                renameTargetState, snackbarHostState, deleteTargetState, shareBlockedState, shareTargetState,
                afterSignInState, signInNeededState, colorTargetState, pendingFontState, pendingImageState,
                reportTargetState, communityDeleteTargetState, sharePickerOpenState,
            ),
        )
    }

    // The colour target is cleared before setColor is launched, so the picker closes at once while
    // the change is applied.
    colorTargetState.value?.let { (themeId, option) ->
        ColorPickerDialog(
            option = option,
            onDismiss = { colorTargetState.value = null },
            onConfirm = { argb ->
                colorTargetState.value = null
                scope.runAction { ThemeManager.setColor(themeId, option.key, argb) }
            },
        )
    }
    deleteTargetState.value?.let { target ->
        ThemeDialogAlertContent(target, themesState, scope, expanded, deleteTargetState, focusRowState)
    }
    // Confirming closes the name dialog first. importCustomTheme then gets the tab, scroll,
    // expanded and snackbar state it needs in the background.
    if (newThemeOpenState.value) {
        ThemeNameDialog(
            title = stringResource(R.string.themes_new_theme),
            initial = "",
            confirmLabel = stringResource(android.R.string.ok),
            onDismiss = { newThemeOpenState.value = false },
            onConfirm = { name ->
                newThemeOpenState.value = false
                scope.launch { importCustomTheme(name, expanded, tabState, scrollToState, snackbarHostState, ctx) }
            },
        )
    }
    // The rename field starts with the theme's current name.
    renameTargetState.value?.let { target ->
        ThemeNameDialog(
            title = stringResource(R.string.themes_rename),
            initial = target.name,
            confirmLabel = stringResource(R.string.themes_rename),
            onDismiss = { renameTargetState.value = null },
            onConfirm = { name ->
                renameTargetState.value = null
                scope.runAction { ThemeManager.rename(target.id, name) }
            },
        )
    }
    shareBlockedState.value?.let { ShareBlockedDialog(it, onDismiss = { shareBlockedState.value = null }) }
    // After a share, the community list is reloaded from page 1 only if it was loaded before.
    // Otherwise the tab's first visit loads it anyway.
    shareTargetState.value?.let { theme ->
        ShareThemeDialog(
            theme = theme,
            onDismiss = { shareTargetState.value = null },
            onShared = {
                shareTargetState.value = null
                scope.launch { snackbarHostState.showSnackbar(ctx.getString(R.string.themes_share_done)) }
                if (community.loaded) loadCommunity(community, scope, ctx, reset = true)
            },
        )
    }
    if (sharePickerOpenState.value) {
        // A theme picked here goes through startShare, so sign-in and share blockers apply just as
        // they do from a row. "New theme" closes the picker and opens the name dialog, without
        // returning to sharing afterwards.
        ShareThemePickerDialog(
            themes = themesState.value,
            onDismiss = { sharePickerOpenState.value = false },
            onPick = { theme ->
                sharePickerOpenState.value = false
                startShare(shareBlockedState, shareTargetState, signedIn, afterSignInState, signInNeededState, theme)
            },
            onNewTheme = {
                sharePickerOpenState.value = false
                newThemeOpenState.value = true
            },
        )
    }
    reportTargetState.value?.let { theme ->
        ReportThemeDialog(
            theme = theme,
            onDismiss = { reportTargetState.value = null },
            onSent = {
                reportTargetState.value = null
                scope.launch { snackbarHostState.showSnackbar(ctx.getString(R.string.themes_community_report_sent)) }
            },
        )
    }
    communityDeleteTargetState.value?.let { theme ->
        DeleteCommunityThemeDialog(
            theme = theme,
            onDismiss = { communityDeleteTargetState.value = null },
            onConfirm = {
                communityDeleteTargetState.value = null
                deleteFromCommunity(community, scope, snackbarHostState, ctx, theme)
            },
        )
    }
    if (signInNeededState.value) {
        // Dismissing drops the held action. Choosing to sign in keeps it for AccountSignInDialog.
        ThemeSignInNeededDialog(
            onDismiss = {
                signInNeededState.value = false
                afterSignInState.value = null
            },
            onSignIn = {
                signInNeededState.value = false
                signInOpenState.value = true
            },
        )
    }
    // This is always composed and shown through its visible flag. On success, the held action runs
    // once and is then cleared, so a later sign-in does not repeat it.
    AccountSignInDialog(
        visible = signInOpenState.value,
        onSignedIn = {
            signInOpenState.value = false
            afterSignInState.value?.invoke()
            afterSignInState.value = null
        },
        onDismiss = {
            signInOpenState.value = false
            afterSignInState.value = null
        },
    )
}

/** Launches [block] in this scope (the dialog's runAction). */
internal fun CoroutineScope.runAction(block: suspend () -> Unit): Job = launch { runActionBlock(block) }

/** The message for an install or import: the theme's (or pack's) name, or why it failed. */
internal fun installedText(ctx: Context, result: Result<*>): String = result.fold(
    onSuccess = { installed ->
        val name = (installed as? InstalledTheme)?.name
            ?: (installed as? app.jalmetra.theme.sound.InstalledSoundPack)?.name.orEmpty()
        ctx.getString(R.string.themes_installed_message, name)
    },
    onFailure = { failureText(ctx, it) },
)

/**
 * runCatching turns a failed delete into a Result for the caller to report, instead of throwing.
 */
internal suspend fun deleteInstalledThemeResult(theme: InstalledTheme): Result<Unit> =
    runCatching { ThemeManager.delete(theme.id) }

/** The message for a failed theme operation. */
internal fun failureText(ctx: Context, e: Throwable): String =
    ctx.getString(R.string.themes_failed_message, e.message ?: e.javaClass.simpleName)

/** Runs [action] now when signed in; otherwise keeps it for after sign-in and asks to sign in. */
internal fun requireSignIn(
    signedIn: Boolean,
    afterSignIn: MutableState<(() -> Unit)?>,
    signInNeeded: MutableState<Boolean>,
    action: () -> Unit,
) {
    // signedIn is the caller's snapshot. Only one action is held, so a second call while waiting
    // replaces the first.
    if (signedIn) {
        action()
    } else {
        afterSignIn.value = action
        signInNeeded.value = true
    }
}

/** Opens the share dialog for [theme], or tells why it can't be shared. Sharing needs an account. */
internal fun startShare(
    shareBlocked: MutableState<ShareBlocker?>,
    shareTarget: MutableState<InstalledTheme?>,
    signedIn: Boolean,
    afterSignIn: MutableState<(() -> Unit)?>,
    signInNeeded: MutableState<Boolean>,
    theme: InstalledTheme,
) = requireSignIn(signedIn, afterSignIn, signInNeeded) {
    // The blocker is checked only once the user is signed in, so a blocked theme still asks for
    // sign-in first.
    val blocker = ThemeManager.shareBlocker(theme.id)
    if (blocker != null) shareBlocked.value = blocker else shareTarget.value = theme
}

/** Loads the first page ([reset]) or the next one into [community]; a load already running wins. */
internal fun loadCommunity(community: CommunityState, scope: CoroutineScope, ctx: Context, reset: Boolean) {
    // The page number advances only on success. For example, with page 2 shown, a failed fetch of
    // page 3 leaves page at 2, and the next call asks for 3 again.
    if (community.loading) return
    community.loading = true
    community.error = null
    val next = if (reset) 1 else community.page + 1
    scope.launch {
        loadCommunityPage(community, next)
            .onSuccess { page ->
                if (reset) community.items.clear()
                // The page is filtered against the ids already listed. After a reset the set is
                // empty, so the whole page is added.
                val known = community.items.map { it.id }.toSet()
                community.items.addAll(page.themes.filter { it.id !in known })
                community.page = next
                community.hasMore = page.hasMore
            }
            .onFailure { community.error = communityErrorText(ctx, it) }
        community.loading = false
        // loaded is set after failures too, so the tab's first-visit effect does not retry on its
        // own.
        community.loaded = true
    }
}

/** The paging fields [StoreState] and [SoundStoreState] share. */
internal interface StorePaging {
    /**
     * Both store states implement these, so loadStorePaged can page either one with the same code.
     */
    val items: SnapshotStateList<StoreTheme>
    var page: Int
    var loading: Boolean
    var error: String?
    var endReached: Boolean
    var loaded: Boolean
}

/** Loads the first page ([reset]) or the next one of the theme store into [store]. */
internal fun loadStore(store: StoreState, scope: CoroutineScope, reset: Boolean) =
    loadStorePaged(store, scope, reset) { loadStorePage(store.query, it) }

/** Loads the first page ([reset]) or the next one of the store's sound packs into [store]. */
internal fun loadStore(store: SoundStoreState, scope: CoroutineScope, reset: Boolean) =
    loadStorePaged(store, scope, reset) { loadStoreResult(store, it) }

/** Fetches page 1 ([reset]) or the next page into [store]; a load already running wins. */
private fun loadStorePaged(
    store: StorePaging,
    scope: CoroutineScope,
    reset: Boolean,
    fetch: suspend (Int) -> Result<List<StoreTheme>>,
) {
    // A call made while a load runs is dropped, even a reset.
    if (store.loading) return
    store.loading = true
    store.error = null
    val next = if (reset) 1 else store.page + 1
    scope.launch {
        fetch(next)
            .onSuccess { page ->
                if (reset) store.items.clear()
                // A theme the store's order moved onto this page from one already shown is listed once.
                val known = store.items.map { it.id }.toSet()
                store.items.addAll(page.filter { it.id !in known })
                store.page = next
                // The end is known only once a fetch returns nothing. For example, after three
                // full pages the fourth fetch returns empty, endReached becomes true and page
                // becomes 4.
                store.endReached = page.isEmpty()
            }
            .onFailure { store.error = it.message ?: it.javaClass.simpleName }
        store.loading = false
        store.loaded = true
    }
}

/**
 * Failures are worded by communityErrorText and successes by installedText. The resulting string
 * is what launchForRow shows.
 */
internal fun installFromCommunity(
    community: CommunityState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    item: CommunityTheme,
) = scope.launchForRow(community.installing, item.id, snackbarHostState::showSnackbar) {
    val result = installCommunityTheme(item)
    result.exceptionOrNull()?.let { communityErrorText(ctx, it) } ?: installedText(ctx, result)
}

/**
 * Unlike community installs, store install failures are worded by installedText through
 * failureText.
 */
internal fun installFromStore(
    store: StoreState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    item: StoreTheme,
) = scope.launchForRow(store.installing, item.id, snackbarHostState::showSnackbar) { installedText(ctx, installStoreTheme(item)) }

/** Updates an installed theme from where it came from (store or community). */
internal fun updateTheme(
    updating: SnapshotStateList<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    themeId: String,
) = scope.launchForRow(updating, themeId, snackbarHostState::showSnackbar) { installedText(ctx, updateThemeResult(themeId)) }

/**
 * Runs [work] for the row [id] while [running] holds it (the row shows a spinner), then [show]s the
 * message it returns. A second start while one runs is ignored.
 */
internal fun CoroutineScope.launchForRow(
    running: SnapshotStateList<String>,
    id: String,
    show: suspend (String) -> Unit,
    work: suspend () -> String,
) {
    // The check and the add happen before the coroutine starts, so a second call made right after
    // the first is already ignored.
    if (id in running) return
    running.add(id)
    launch {
        // The finally drops the id even when work throws, so the row's spinner stops. show runs
        // only when work returns a message.
        val message = try { work() } finally { running.remove(id) }
        show(message)
    }
}

/** Takes the user's own [theme] down from the community; the row shows a spinner meanwhile. */
internal fun deleteFromCommunity(
    community: CommunityState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    theme: CommunityTheme,
) {
    // focusRow names the theme's row as the next focus target. The spinner comes from deleting.
    community.deleting.add(theme.id)
    community.focusRow = theme.id
    scope.launch {
        // The try/finally yields the Result that onSuccess and onFailure act on. The id leaves
        // deleting before the snackbar is awaited. On failure the row stays in the list.
        try { deleteFromCommunityResult(theme) } finally { community.deleting.remove(theme.id) }
            .onSuccess {
                // Only on success is the row removed from the loaded items, matched by id.
                community.items.removeAll { it.id == theme.id }
                snackbarHostState.showSnackbar(ctx.getString(R.string.themes_community_deleted))
            }
            .onFailure { snackbarHostState.showSnackbar(communityErrorText(ctx, it)) }
    }
}
