package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfilePreview
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.ui.theme.OptionsMenuButton
import app.jalmetra.ui.theme.ThemedAlertDialog
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import java.io.File
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** An action on some of a profile's sections, which the user picks before [onConfirm] runs. */
internal data class SectionAction(
    val title: String,
    val visibleSections: Set<ControlProfileSection>,
    val preselected: Set<ControlProfileSection> = visibleSections,
    val confirmLabel: String,
    val onConfirm: (Set<ControlProfileSection>) -> Unit,
)

/** A profile of the library, with its file and what it holds. */
internal data class ProfileLibraryEntry(val file: File, val profile: ControlsProfile, val preview: ControlProfilePreview)

/**
 * Runs [task] off the main thread with [loading] raised; its result goes to [onSuccess] on the main
 * thread (which scrolls the library's list), a failure's message to [failureMessage].
 */
internal fun <T> CoroutineScope.runIo(
    loading: MutableState<Boolean>,
    context: Context,
    failureMessage: MutableState<String>,
    task: () -> T,
    onSuccess: (T) -> Unit,
) {
    launch(Dispatchers.Main.immediate) {
        loading.value = true
        val result = withContext(Dispatchers.IO) { runCatching(task) }
        loading.value = false
        result.onSuccess {
            failureMessage.value = ""
            onSuccess(it)
        }.onFailure { failureMessage.value = it.message ?: context.getString(R.string.control_profile_failed) }
    }
}

/** Reads the library and [container]'s sources again; [scrollApplied] brings an applied profile into view. */
internal fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    manager: InputControlsManager,
    context: Context,
    container: Container?,
    libraryListState: LazyListState,
    entries: MutableState<List<ProfileLibraryEntry>>,
    appliedSources: MutableState<Map<ControlProfileSection, Int>>,
    failureMessage: MutableState<String>,
    scrollApplied: Boolean = false,
) {
    scope.runIo(loading, context, failureMessage, {
        manager.loadProfiles().map { ProfileLibraryEntry(manager.fileOf(it), it, ControlProfilePreview.of(it)) } to
            (container?.let(ControlProfileService::appliedSources) ?: emptyMap())
    }) { (list, sources) ->
        entries.value = list
        appliedSources.value = sources
        val applied = list.indexOfFirst { it.profile.id in sources.values }
        if (scrollApplied && applied >= 0) scope.launch { libraryListState.scrollToItem(applied) }
    }
}

internal fun success(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/** [name] with only the characters every file system takes. */
internal fun safeFileName(name: String) = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "profile" }

/**
 * The library of control profiles for [container]'s game: a profile's sections apply to the game
 * or take the game's current ones, and profiles are made from the current controls, imported,
 * duplicated, renamed, exported and deleted. [onProfileApplied] hears of each apply.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlProfileLibraryDialog(visible: Boolean, container: Container, onProfileApplied: (ControlsProfile) -> Unit, onDismiss: () -> Unit) {
    if (!visible) return
    val context = LocalContext.current
    val manager = remember { InputControlsManager(context) }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val entries = remember { mutableStateOf(emptyList<ProfileLibraryEntry>()) }
    val appliedSources = remember { mutableStateOf(emptyMap<ControlProfileSection, Int>()) }
    val failure = remember { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    val sectionAction = remember { mutableStateOf<SectionAction?>(null) }
    val renaming = remember { mutableStateOf<ControlsProfile?>(null) }
    val deleting = remember { mutableStateOf<ControlsProfile?>(null) }
    val pendingExport = remember { mutableStateOf<Pair<ControlsProfile, Set<ControlProfileSection>>?>(null) }
    val reload = { refresh(scope, loading, manager, context, container, listState, entries, appliedSources, failure) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val (profile, sections) = pendingExport.value ?: return@rememberLauncherForActivityResult
        pendingExport.value = null
        if (uri != null) {
            scope.runIo(loading, context, failure, {
                context.contentResolver.openOutputStream(uri)!!.use { manager.exportProfile(profile, sections.map { it.name }.toSet(), it) }
            }) { success(scope, snackbar, context.getString(R.string.control_profile_exported)) }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.runIo(loading, context, failure, { context.contentResolver.openInputStream(uri)!!.use(manager::importProfile) }) { reload() }
    }
    LaunchedEffect(Unit) { reload() }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(stringResource(R.string.control_profiles_title)) },
                    navigationIcon = { NavigationIcon(onDismiss)() },
                )
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        scope.runIo(loading, context, failure, {
                            val profile = manager.createProfile(context.getString(R.string.control_profile_default_name, manager.loadProfiles().size + 1))
                            ControlProfileService.updateFromCurrent(context, container, manager, profile, ControlProfileSection.entries.toSet())
                        }) { reload() }
                    }) { Text(stringResource(R.string.control_profile_new)) }
                    TextButton(onClick = { importLauncher.launch(arrayOf("application/json", "application/octet-stream")) }) {
                        Text(stringResource(R.string.control_profile_import))
                    }
                }
                if (failure.value.isNotEmpty()) Text(failure.value, color = MaterialTheme.colorScheme.error)
                if (entries.value.isEmpty() && !loading.value) Text(stringResource(R.string.control_profile_empty))
                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(entries.value, key = { it.profile.id }) { entry ->
                        val profile = entry.profile
                        val applied = appliedSources.value.filterValues { it == profile.id }.keys
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Text(profile.name, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    entry.preview.sections.joinToString { context.getString(it.title) + if (it in applied) " ✓" else "" },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                profile.sections[ControlProfileSection.LAYOUT.name]?.let { layout ->
                                    ControlLayoutPreview(JSONObject(layout).put("name", profile.name), container.screenSize, maxHeight = 120.dp)
                                }
                                FlowRow(verticalArrangement = Arrangement.Center) {
                                    TextButton(onClick = ApplyProfileAction(
                                        context, entry.preview, container, manager, profile, onProfileApplied, scope, loading,
                                        listState, entries, appliedSources, failure, snackbar, sectionAction,
                                    )) { Text(stringResource(R.string.control_profile_apply)) }
                                    val menuOpen = remember { mutableStateOf(false) }
                                    OptionsMenuButton(menuOpen) {
                                        ControlProfileCardDropdownMenuContent(
                                            onSaveCurrent = UpdateProfileAction(
                                                context, applied, entry.preview, container, manager, profile, scope, loading,
                                                listState, entries, appliedSources, failure, snackbar, sectionAction,
                                            ),
                                            onDuplicate = DuplicateProfileAction(
                                                manager, profile, scope, loading, context, container, listState, entries, appliedSources, failure,
                                            ),
                                            onRename = RenameProfileAction(profile, renaming),
                                            onExport = ExportSectionAction(context, entry.preview, profile, exportLauncher, pendingExport, sectionAction),
                                            onDelete = DeleteProfileAction(profile, deleting),
                                            menuExpanded = menuOpen,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    sectionAction.value?.let { action ->
        val chosen = remember(action) { mutableStateOf(action.preselected.intersect(action.visibleSections)) }
        ThemedAlertDialog(
            onDismissRequest = { sectionAction.value = null },
            title = { Text(action.title) },
            text = {
                Column {
                    action.visibleSections.forEach { section ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(section in chosen.value, onCheckedChange = { on -> chosen.value = if (on) chosen.value + section else chosen.value - section })
                            Text(stringResource(section.title))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    sectionAction.value = null
                    action.onConfirm(chosen.value)
                }, enabled = chosen.value.isNotEmpty()) { Text(action.confirmLabel) }
            },
            dismissButton = { TextButton(onClick = { sectionAction.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    renaming.value?.let { profile ->
        val name = remember(profile) { mutableStateOf(profile.name) }
        ThemedAlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(stringResource(R.string.control_profile_rename)) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    renaming.value = null
                    scope.runIo(loading, context, failure, { manager.renameProfile(profile, name.value.trim()) }) { reload() }
                }, enabled = name.value.isNotBlank()) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    deleting.value?.let { profile ->
        ThemedAlertDialog(
            onDismissRequest = { deleting.value = null },
            text = { Text(stringResource(R.string.control_profile_delete_confirm, profile.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.runIo(loading, context, failure, { manager.deleteProfile(profile) }) { reload() }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
