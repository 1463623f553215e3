/*
 * Builds three settings tabs in Compose: installed themes, the theme store, and UI sounds with
 * menu music. InstalledThemesTab reads caller-owned state: the expanded and updating id lists,
 * plus one-shot scroll and focus keys that it clears through onScrolled and onFocused once
 * handled. Each theme edit is wrapped in runAction around a ThemeManager call. BrowseThemesTab
 * reads and writes fields of one StoreState object (query, platform filter, compatibility table)
 * and leaves fetching to the caller's callbacks. ThemeSoundsTab collects SoundPackManager's
 * settings and packs flows, keeps slider values locally and writes them back whenever they change.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeCompat
import app.jalmetra.theme.ThemeCompatStatus
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption
import app.jalmetra.service.SteamService
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.SoundSettings
import app.jalmetra.theme.sound.UiSound
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.PluviaSwitch
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.theme.ThemedAlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The installed themes: import and create actions on top, then one card per theme with its switch;
 * an expanded card shows its actions and options.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InstalledThemesTab(
    themes: List<InstalledTheme>,
    listThemes: Boolean,
    busy: Boolean,
    expanded: SnapshotStateList<String>,
    updating: SnapshotStateList<String>,
    scrollToKey: String?,
    onScrolled: () -> Unit,
    focusKey: String?,
    onFocused: () -> Unit,
    onAddNew: () -> Unit,
    onRename: (InstalledTheme) -> Unit,
    onUpdate: (String) -> Unit,
    onImportZip: () -> Unit,
    onImportFolder: () -> Unit,
    onSaveStarter: () -> Unit,
    onToggleExpanded: (String) -> Unit,
    runAction: (suspend () -> Unit) -> Unit,
    onDelete: (InstalledTheme) -> Unit,
    onShare: (InstalledTheme) -> Unit,
    onColorChange: (String, ThemeOption.Color) -> Unit,
    onSetFont: (String, String) -> Unit,
) {
    // Remembered so the scroll effect below can move this same list.
    val listState = rememberLazyListState()
    // Keeps one FocusRequester per theme id across recompositions, so a card's Options button
    // stays attached to the same requester the focus effect looks up.
    val focus = remember { HashMap<String, FocusRequester>() }
    // The action row is item 0, so a theme's item index is its list index + 1.
    LaunchedEffect(scrollToKey, themes) {
        // A null key means no scroll is pending.
        val key = scrollToKey ?: return@LaunchedEffect
        val index = themes.indexOfFirst { it.id == key }
        if (index >= 0) {
            // This suspends until the animation ends. If the key or the list changes first, the
            // effect is cancelled and onScrolled is not called.
            listState.animateScrollToItem(index + 1)
            onScrolled()
        }
    }
    // Keyed only on focusKey, so each new key is tried once.
    LaunchedEffect(focusKey) {
        val key = focusKey ?: return@LaunchedEffect
        // requestFocus throws IllegalStateException when the requester is not attached to a
        // composed node, for example when that card is off screen. runCatching drops that failure,
        // and an id with no requester yet does nothing. onFocused still runs, so the request is
        // used up either way.
        runCatching { focus[key]?.requestFocus() }
        onFocused()
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed key keeps the action row as item 0, which the scroll index arithmetic relies on.
        item(key = "actions") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All four actions are disabled while busy, and a small spinner appears under
                // them.
                ThemedOutlinedButton(onClick = onAddNew, enabled = !busy) { Text(stringResource(R.string.themes_new_theme)) }
                ThemedOutlinedButton(onClick = onImportZip, enabled = !busy) { Text(stringResource(R.string.themes_import_zip)) }
                ThemedOutlinedButton(onClick = onImportFolder, enabled = !busy) { Text(stringResource(R.string.themes_import_folder)) }
                ThemedOutlinedButton(onClick = onSaveStarter, enabled = !busy) { Text(stringResource(R.string.themes_create_starter)) }
            }
            if (busy) CircularProgressIndicator(Modifier.padding(top = 8.dp).size(20.dp), strokeWidth = 2.dp)
        }
        when {
            // While listThemes is false a spinner shows, even if themes already has entries.
            !listThemes -> item(key = "loading") { CircularProgressIndicator(Modifier.size(28.dp)) }
            themes.isEmpty() -> item(key = "empty") { SoundHint(stringResource(R.string.themes_empty)) }
            else -> items(themes, key = { it.id }) { theme ->
                InstalledThemeCard(
                    theme = theme,
                    expanded = theme.id in expanded,
                    updating = theme.id in updating,
                    focusRequester = focus.getOrPut(theme.id) { FocusRequester() },
                    onToggleExpanded = { onToggleExpanded(theme.id) },
                    onEnabled = { on -> runAction { ThemeManager.setEnabled(theme.id, on) } },
                    onMove = { up -> runAction { ThemeManager.move(theme.id, up) } },
                    onReset = { runAction { ThemeManager.resetOptions(theme.id) } },
                    onChoice = { key, value -> runAction { ThemeManager.setChoice(theme.id, key, value) } },
                    onClearFile = { option ->
                        runAction {
                            // The clear button passes the whole option. Font and Image options go
                            // to their helpers, and any other kind does nothing.
                            when (option) {
                                is ThemeOption.Font -> applyFontOption(theme.id, option)
                                is ThemeOption.Image -> applyImageOption(theme.id, option)
                                else -> Unit
                            }
                        }
                    },
                    onRename = { onRename(theme) },
                    onUpdate = { onUpdate(theme.id) },
                    onDelete = { onDelete(theme) },
                    onShare = { onShare(theme) },
                    onColorChange = { onColorChange(theme.id, it) },
                    onSetFile = { key -> onSetFont(theme.id, key) },
                )
            }
        }
    }
}

/**
 * Renders one theme card. The header row (name, author, missing dependencies, Options button,
 * enable switch) always shows, and the actions and options appear only while the card is expanded.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InstalledThemeCard(
    theme: InstalledTheme,
    expanded: Boolean,
    updating: Boolean,
    focusRequester: FocusRequester,
    onToggleExpanded: () -> Unit,
    onEnabled: (Boolean) -> Unit,
    onMove: (Boolean) -> Unit,
    onReset: () -> Unit,
    onChoice: (String, String) -> Unit,
    onClearFile: (ThemeOption) -> Unit,
    onRename: () -> Unit,
    onUpdate: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onColorChange: (ThemeOption.Color) -> Unit,
    onSetFile: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(theme.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    theme.author?.let {
                        Text(stringResource(R.string.themes_by_author, it), style = MaterialTheme.typography.bodySmall)
                    }
                    // Missing dependency names are joined with joinToString's default ", "
                    // separator, so ["a", "b"] shows as "a, b".
                    if (theme.missingDependencies.isNotEmpty()) {
                        Text(
                            stringResource(R.string.themes_missing_dependencies, theme.missingDependencies.joinToString()),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The shared FocusRequester is attached here, so a focus request for this theme
                // lands on the Options button.
                TextButton(onClick = onToggleExpanded, modifier = Modifier.focusRequester(focusRequester)) {
                    Text(stringResource(R.string.themes_options))
                }
                // The switch is controlled: it shows theme.enabled and only changes once the
                // caller passes an updated theme after setEnabled.
                PluviaSwitch(checked = theme.enabled, onCheckedChange = onEnabled)
            }
            // Returning from the Column lambda ends the card after the header when it is
            // collapsed.
            if (!expanded) return@Column
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // true moves the theme up and false moves it down.
                TextButton(onClick = { onMove(true) }) { Text(stringResource(R.string.themes_move_up)) }
                TextButton(onClick = { onMove(false) }) { Text(stringResource(R.string.themes_move_down)) }
                // Rename is offered only for custom themes.
                if (theme.custom) TextButton(onClick = onRename) { Text(stringResource(R.string.themes_rename)) }
                // The update button appears only when an update version is known, and it shows
                // progress while the theme's id is in the updating list.
                theme.updateAvailable?.let { version ->
                    RowActionButton(stringResource(R.string.themes_update_to, version), onUpdate, running = updating)
                }
                TextButton(onClick = onShare) { Text(stringResource(R.string.themes_share)) }
                TextButton(onClick = onReset) { Text(stringResource(R.string.themes_reset_options)) }
                TextButton(onClick = onDelete) { Text(stringResource(R.string.pluvia_settings_interim_dialog_delete)) }
            }
            // Options render in list order. Sections are just labels, so the grouping comes from
            // where they sit in the list.
            theme.options.forEach { option ->
                ThemeOptionRow(option, onChoice, onClearFile, onColorChange, onSetFile)
            }
        }
    }
}

/** One option of a theme: a section title, a choice, a colour, or an image/font file. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ThemeOptionRow(
    option: ThemeOption,
    onChoice: (String, String) -> Unit,
    onClearFile: (ThemeOption) -> Unit,
    onColorChange: (ThemeOption.Color) -> Unit,
    onSetFile: (String) -> Unit,
) {
    when (option) {
        is ThemeOption.Section -> Text(
            option.label,
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        is ThemeOption.Choice -> Column(Modifier.padding(vertical = 4.dp)) {
            Text(option.label, style = MaterialTheme.typography.bodyMedium)
            // Checkbox choices are stored as the strings "Yes" and "No". Any other stored value
            // shows as off, and turning the switch on sends "Yes".
            if (option.kind == ThemeOption.Choice.Kind.CHECKBOX) {
                PluviaSwitch(checked = option.selected == "Yes", onCheckedChange = { onChoice(option.key, if (it) "Yes" else "No") })
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per allowed value. Only the chip equal to the selected value is
                    // highlighted, so none is highlighted if the stored value is not in the list.
                    option.values.forEach { value ->
                        FilterChip(
                            selected = value == option.selected,
                            onClick = { onChoice(option.key, value) },
                            label = { Text(value) },
                        )
                    }
                }
            }
        }
        is ThemeOption.Color -> if (option.visible) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(option.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // A swatch filled from the option's packed ARGB value.
            Box(
                Modifier.size(28.dp).background(Color(option.argb), RoundedCornerShape(6.dp)),
            )
            // The whole option goes up to onColorChange, and InstalledThemesTab adds the theme id
            // to it.
            TextButton(onClick = { onColorChange(option) }) { Text(stringResource(R.string.themes_hex)) }
        }
        is ThemeOption.Image, is ThemeOption.Font -> {
            // Image and Font share one row. Each safe cast yields null for the other type, so path
            // comes from whichever type the option is.
            val path = (option as? ThemeOption.Image)?.path ?: (option as? ThemeOption.Font)?.path
            // This branch sees only Image or Font, so when the Image cast gives null the hard cast
            // to Font holds.
            val visible = (option as? ThemeOption.Image)?.visible ?: (option as ThemeOption.Font).visible
            if (visible) Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(option.label, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        path?.substringAfterLast('/') ?: stringResource(
                            if (option is ThemeOption.Font) R.string.themes_no_font else R.string.themes_no_image,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Both image and font rows send their key through onSetFile, which
                // InstalledThemesTab passes to onSetFont.
                TextButton(onClick = { onSetFile(option.key) }) {
                    Text(stringResource(if (option is ThemeOption.Font) R.string.themes_choose_font else R.string.themes_choose_image))
                }
                // The clear button appears only when a file is set.
                if (path != null) TextButton(onClick = { onClearFile(option) }) { Text(stringResource(R.string.themes_clear_image)) }
            }
        }
    }
}

/**
 * The Steam Deck theme store: search, paged list, install and update. Each theme shows its
 * compatibility from the table the app ships ([ThemeCompat]); the platforms the listed themes are
 * built for filter the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BrowseThemesTab(
    st: StoreState,
    installedByName: Map<String, InstalledTheme>,
    updating: SnapshotStateList<String>,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onInstall: (StoreTheme) -> Unit,
    onUpdate: (String) -> Unit,
) {
    // The context is read during composition so it can be passed into the effect below.
    val ctx = LocalContext.current
    // Keyed on st, and the null check means a StoreState that already holds a table does not load
    // it again. Until the table is set, no compatibility labels show.
    LaunchedEffect(st) { if (st.compat == null) st.compat = ThemeCompat.load(ctx) }
    // A theme's platforms are its single target, if any, followed by its targets list. For
    // example, target "A" with targets ["B"] gives ["A", "B"].
    val platforms = { theme: StoreTheme -> listOfNotNull(theme.target) + theme.targets }
    // Chips come from the distinct platforms of the loaded pages only, in first-seen order, so
    // more chips can appear as more pages load.
    val targets = st.items.flatMap(platforms).distinct()
    // A null filter keeps every loaded theme. Otherwise only themes listing that platform stay,
    // which can leave the list empty even while items is not empty.
    val shown = st.items.filter { theme -> st.targetFilter.let { it == null || it in platforms(theme) } }
    Column(Modifier.fillMaxSize()) {
        // The chip row is hidden when no loaded theme names a platform.
        if (targets.isNotEmpty()) FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = st.targetFilter == null, onClick = { st.targetFilter = null }, label = { Text(stringResource(R.string.themes_filter_all)) })
            targets.forEach { target -> FilterChip(selected = st.targetFilter == target, onClick = { st.targetFilter = target }, label = { Text(target) }) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            NoExtractOutlinedTextField(
                value = st.query,
                onValueChange = { st.query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.themes_search_hint)) },
                singleLine = true,
            )
            TextButton(onClick = onRefresh, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.themes_community_search))
            }
        }
        when {
            // Branch order matters: loading wins over error, error wins over "empty", and all
            // three apply only with no items. Before the first load starts (not loading, no error,
            // not loaded), the list branch runs and shows an empty list with no footer.
            st.items.isEmpty() && st.loading -> CenteredBox { CircularProgressIndicator(Modifier.size(32.dp)) }
            st.items.isEmpty() && st.error != null -> CenteredBox {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.themes_store_error, st.error.orEmpty()), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.themes_retry)) }
                }
            }
            st.items.isEmpty() && st.loaded -> CenteredBox { SoundHint(stringResource(R.string.themes_store_empty)) }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Ids must be unique across all loaded pages, because LazyColumn rejects duplicate
                // keys.
                items(shown, key = { it.id }) { theme ->
                    val installed = installedByName[theme.name.lowercase()]
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(theme.name, fontWeight = FontWeight.SemiBold)
                                theme.author?.let { Text(stringResource(R.string.themes_by_author, it), style = MaterialTheme.typography.bodySmall) }
                                // getValue throws NoSuchElementException for a status with no
                                // entry, so every status statusOf can return needs a label. Only
                                // INCOMPATIBLE uses the error colour.
                                st.compat?.statusOf(theme)?.let { status ->
                                    Text(
                                        stringResource(COMPAT_LABELS.getValue(status)),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = if (status == ThemeCompatStatus.INCOMPATIBLE) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                            // The update button uses the installed theme's id, not the store id,
                            // both for onUpdate and for the updating check.
                            if (installed?.updateAvailable != null) {
                                RowActionButton(stringResource(R.string.themes_update), { onUpdate(installed.id) }, running = installed.id in updating)
                            } else {
                                // Installing progress is tracked by store id in st.installing.
                                // doneLabel is set only when a theme with the same name is
                                // installed.
                                RowActionButton(
                                    label = stringResource(R.string.install),
                                    onClick = { onInstall(theme) },
                                    running = theme.id in st.installing,
                                    doneLabel = if (installed != null) stringResource(R.string.installed) else null,
                                )
                            }
                        }
                    }
                }
                // Load more is offered only after a page has loaded and before the end is reached.
                // While a page is loading, a spinner replaces the button, so it cannot be pressed
                // twice.
                item {
                    if (!st.endReached && st.loaded) {
                        if (st.loading) CircularProgressIndicator(Modifier.size(16.dp))
                        else TextButton(onClick = onLoadMore) { Text(stringResource(R.string.themes_load_more)) }
                    }
                }
            }
        }
    }
}

/**
 * Maps each compatibility status to its label string.
 */
private val COMPAT_LABELS = mapOf(
    ThemeCompatStatus.VERIFIED to R.string.themes_compat_verified,
    ThemeCompatStatus.INCOMPATIBLE to R.string.themes_compat_incompatible,
    ThemeCompatStatus.UNVERIFIED to R.string.themes_compat_unverified,
)

/**
 * UI sounds and menu music: the switches and volumes, the installed packs of each kind (pick,
 * preview, delete), importing a pack, and the store's sound packs.
 */
@Composable
internal fun ThemeSoundsTab(onMessage: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State rather than a value, so the row helpers built below read the current
    // settings when they run.
    val settings = SoundPackManager.settings.collectAsState()
    // Packs are read as a plain list, so each new emission recomposes the tab.
    val packs = SoundPackManager.packs.collectAsState().value
    // Seeded once from the settings: remember has no key, so later outside changes to the stored
    // volume do not move this slider.
    val volume = remember { mutableFloatStateOf(settings.value.volume) }
    val musicVolume = remember { mutableFloatStateOf(settings.value.musicVolume) }
    // Shared by the import helper and the import button, which stays disabled while it is true.
    val importing = remember { mutableStateOf(false) }
    // A non-null pack opens the delete dialog at the end of this function.
    val deleteTarget = remember { mutableStateOf<InstalledSoundPack?>(null) }
    // One store state per composition of the tab. It is created fresh if the tab leaves and
    // re-enters composition.
    val store = remember { SoundStoreState() }
    val noneFocus = remember { FocusRequester() }
    // A slider's value is stored once it changes (the first value is the stored one).
    LaunchedEffect(Unit) { snapshotFlow { volume.floatValue }.drop(1).collect { setSoundVolume(volume) } }
    // snapshotFlow emits only when the value differs from the previous one, so a drag writes once
    // per new value.
    LaunchedEffect(Unit) { snapshotFlow { musicVolume.floatValue }.drop(1).collect { setMusicSoundVolume(musicVolume) } }
    // Loads the first store page once when the tab is composed.
    LaunchedEffect(Unit) { loadStore(store, scope, reset = true) }
    // OpenDocument gives a null uri when the picker is cancelled. SteamService.importing is reset
    // in both cases, and it is set to true just before the picker launches.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.importing = false
        if (uri != null) scope.runAction { importZipAndReport(importing, uri, ctx, onMessage) }
    }
    // These helper objects are rebuilt on every recomposition and capture the scope and State
    // handles.
    val interfaceSwitch = SoundInterfaceSwitchItem(scope, settings)
    val volumeItem = VolumeSliderItem(volume)
    val none = NoneSoundItem(scope, noneFocus, settings)
    val musicSwitch = MusicSwitchItem(scope, settings)
    val musicVolumeItem = MusicVolumeItem(musicVolume)
    val importContent = ImportButtonContent(importing)
    val storeFooter = ThemeSoundsStoreItem(store, scope)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        item { with(interfaceSwitch) { invoke() } }
        item { with(volumeItem) { Content() } }
        item { SoundSectionTitle(stringResource(R.string.themes_sounds_pack)) }
        item { with(none) { invoke() } }
        // Sound packs are keyed by id, music packs by "music-" plus id, and store rows by "store-"
        // plus id, so one id can appear in several sections without a key clash.
        items(packs.filterNot { it.isMusic }, key = { it.id }) { pack ->
            SoundPackRow(
                title = pack.name,
                detail = pack.author,
                checked = settings.value.activePackId == pack.id,
                onSelect = ActivatePackAction(pack, scope),
                trailing = {
                    TextButton(onClick = PreviewSoundPackAction(pack, scope, settings)) { Text(stringResource(R.string.themes_sounds_preview)) }
                    TextButton(onClick = DeleteTargetAction(pack, deleteTarget)) { Text(stringResource(R.string.themes_delete)) }
                },
            )
        }
        item { with(musicSwitch) { invoke() } }
        item { with(musicVolumeItem) { invoke() } }
        item { SoundSectionTitle(stringResource(R.string.themes_sounds_music_pack)) }
        // The "no music" row is checked exactly when no music pack is active.
        item {
            SoundPackRow(
                title = stringResource(R.string.themes_sounds_no_music),
                detail = null,
                checked = settings.value.activeMusicPackId == null,
                onSelect = { scope.runAction { clearMusicPack() } },
            )
        }
        items(packs.filter { it.isMusic }, key = { "music-" + it.id }) { pack ->
            SoundPackRow(
                title = pack.name,
                detail = pack.author,
                checked = settings.value.activeMusicPackId == pack.id,
                onSelect = PackActivateAction(pack, scope),
                trailing = { TextButton(onClick = DeleteTargetAction(pack, deleteTarget)) { Text(stringResource(R.string.themes_delete)) } },
            )
        }
        item {
            ThemedOutlinedButton(
                onClick = {
                    SteamService.importing = true
                    importLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
                },
                enabled = !importing.value,
                modifier = Modifier.padding(16.dp),
            ) { with(importContent) { invoke() } }
        }
        item {
            SoundSectionTitle(stringResource(R.string.themes_sounds_store))
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                NoExtractOutlinedTextField(
                    value = store.query,
                    onValueChange = { store.query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.themes_sounds_search_hint)) },
                    singleLine = true,
                )
                TextButton(onClick = { loadStore(store, scope, reset = true) }) { Text(stringResource(R.string.themes_community_search)) }
            }
        }
        // toList hands the lazy list a copy of the current store items.
        items(store.items.toList(), key = { "store-" + it.id }) { item ->
            val installing = item.id in store.installing
            // A store pack counts as installed when any installed pack, sound or music, has the
            // same name ignoring case.
            val installed = packs.any { it.name.equals(item.name, ignoreCase = true) }
            val buttonContent = SoundStoreRowButtonContent(installing, installed)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, fontWeight = FontWeight.SemiBold)
                    item.author?.let { Text(stringResource(R.string.themes_by_author, it), style = MaterialTheme.typography.bodySmall) }
                }
                // The button is disabled while the pack is installing or once a pack with the same
                // name is installed.
                ThemedOutlinedButton(
                    onClick = { installSoundPack(store, scope, ctx, onMessage, item) },
                    enabled = !installing && !installed,
                ) { with(buttonContent) { invoke() } }
            }
        }
        item { with(storeFooter) { Content() } }
    }
    // Confirming clears deleteTarget first, which closes the dialog, then calls
    // SoundPackManager.delete directly rather than through the scope. Dismissing only clears it.
    deleteTarget.value?.let { pack ->
        ThemedAlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    SoundPackManager.delete(pack.id)
                }) { Text(stringResource(R.string.themes_delete)) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(stringResource(R.string.themes_cancel)) } },
            title = { Text(stringResource(R.string.themes_sounds_delete_title)) },
            text = { Text(pack.name) },
        )
    }
}

/**
 * Section headings use the same style as theme section labels.
 */
@Composable
private fun SoundSectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Installs a store sound pack; the row shows a spinner meanwhile and the outcome goes to [onMessage]. */
private fun installSoundPack(
    store: SoundStoreState,
    scope: CoroutineScope,
    ctx: Context,
    onMessage: (String) -> Unit,
    item: StoreTheme,
) = scope.launchForRow(store.installing, item.id, onMessage) { installedText(ctx, SoundPackManager.installFromStore(item)) }

/** Makes [pack] the active one ([previewPack]) and plays a sample from it when UI sounds are on. */
internal fun CoroutineScope.preview(settings: State<SoundSettings>, pack: InstalledSoundPack): Job = launch {
    // Runs in the same coroutine, so the sample plays only after previewPack returns, and the
    // enabled flag is read at that moment.
    previewPack(pack)
    if (settings.value.enabled) SoundPackManager.preview(UiSound.SELECT)
}
