/*
 * Compose dialogs for emulation settings. The orientation picker writes the chosen value straight
 * to PrefManager.gameOrientation and closes. The Box64 and FEXCore preset dialogs share one
 * editor. It reads a JSON object mapping each preset name to its variables from a file in the
 * app's files directory, and every save or delete rewrites that whole file. A second dialog opens
 * whenever an edit Triple is set. The container dialog keeps an edited copy of a ContainerData,
 * replacing it with a new copy on each field change. Its FEXCore preset choices are the built-in
 * names followed by the keys read from that same presets file.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.theme.ThemedAlertDialog
import com.winlator.container.ContainerData
import com.winlator.fexcore.FEXCorePresetManager
import org.json.JSONObject
import java.io.File

/**
 * Each ActivityInfo orientation constant paired with the label shown for it; list order is the
 * order of the rows.
 */
private val ORIENTATIONS = listOf(
    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to "Landscape (either way)",
    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to "Landscape",
    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to "Reverse landscape",
    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT to "Portrait",
    ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR to "Any",
)

/** Picks the screen orientation a game runs in ([PrefManager.gameOrientation]). */
@Composable
fun OrientationDialog(visible: Boolean, onDismiss: () -> Unit) {
    if (!visible) return
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.orientation)) },
        text = {
            Column {
                // The row matching the current preference gets a leading dot. Picking any row
                // saves it and closes at once, so the button only closes.
                ORIENTATIONS.forEach { (value, label) ->
                    SettingsMenuLink(
                        title = { Text(if (value == PrefManager.gameOrientation) "● $label" else label) },
                        onClick = { PrefManager.gameOrientation = value; onDismiss() },
                    )
                }
            }
        },
    )
}

/** Where Box64's presets are kept, beside FEXCore's ([FEXCorePresetManager.PRESETS_FILE]), in the same shape. */
const val BOX64_PRESETS_FILE = "box64_presets.json"

/**
 * Lists a set of emulator presets: the [builtIns] and the user's own, kept in [fileName] in the
 * app's files as JSON (each name's variables), which can be added, edited and removed.
 */
@Composable
private fun EnvPresetsDialog(title: String, builtIns: List<String>, fileName: String, onDismiss: () -> Unit) {
    val file = File(LocalContext.current.filesDir, fileName)
    // Read once when the dialog enters composition, with no key. Later changes go through keep
    // rather than a re-read.
    val presets = remember { mutableStateOf(customPresets(file)) }
    // The preset being edited: its old name ("" for a new one), name and variables.
    val editing = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    // Writes the whole object as text before swapping the state in. If the write throws, the shown
    // list is left unchanged.
    val keep: (JSONObject) -> Unit = { file.writeText(it.toString()); presets.value = it }
    // Add opens the editor with an empty old name, which marks a new preset and hides Delete.
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { editing.value = Triple("", "", "") }) { Text("Add") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Built-ins are listed with a no-op click, so they can't be edited or deleted
                // here.
                builtIns.forEach { SettingsMenuLink(title = { Text(it) }, subtitle = { Text("Built in") }, onClick = {}) }
                // The key iterator is copied to a list. Each subtitle is that preset's variables
                // string, and optString gives "" if it is missing.
                presets.value.keys().asSequence().toList().forEach { name ->
                    SettingsMenuLink(
                        title = { Text(name) },
                        subtitle = { Text(presets.value.optString(name)) },
                        onClick = { editing.value = Triple(name, name, presets.value.optString(name)) },
                    )
                }
            }
        },
    )
    editing.value?.let { (old, name, vars) ->
        val nameText = remember(old) { mutableStateOf(name) }
        // Both fields are keyed on the old name, so opening another preset starts from its own
        // values. Closing the editor removes them from composition.
        val varsText = remember(old) { mutableStateOf(vars) }
        // Save needs a non-blank name that, once trimmed, is no built-in. It works on a copy
        // parsed from the current text: the old key is removed and the trimmed name is put. So
        // renaming "A" to an existing "B" drops "A" and replaces B's variables.
        ThemedAlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                TextButton(enabled = nameText.value.isNotBlank() && nameText.value.trim() !in builtIns, onClick = {
                    keep(JSONObject(presets.value.toString()).apply { remove(old); put(nameText.value.trim(), varsText.value.trim()) })
                    editing.value = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                if (old.isNotEmpty()) {
                    // Shown only for an existing preset; it removes that key, rewrites the file
                    // and closes the editor.
                    TextButton(onClick = { keep(JSONObject(presets.value.toString()).apply { remove(old) }); editing.value = null }) {
                        Text(stringResource(R.string.delete))
                    }
                }
            },
            text = {
                Column {
                    OutlinedTextField(nameText.value, { nameText.value = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(varsText.value, { varsText.value = it }, label = { Text("Variables (NAME=value …)") })
                }
            },
        )
    }
}

/**
 * A missing or unreadable file, or invalid JSON, yields an empty object. The first save then
 * creates the file.
 */
private fun customPresets(file: File) = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

/**
 * Box64 has no built-ins, so every listed preset can be edited and deleted.
 */
@Composable
fun Box64PresetsDialog(visible: Boolean, onDismiss: () -> Unit) {
    if (visible) EnvPresetsDialog(stringResource(R.string.settings_emulation_box64_presets_title), emptyList(), BOX64_PRESETS_FILE, onDismiss)
}

/**
 * These names block saving a custom preset under the same name, and they head the container
 * dialog's preset choices.
 */
val FEXCORE_BUILT_IN_PRESETS = listOf(
    FEXCorePresetManager.STABILITY, FEXCorePresetManager.COMPATIBILITY, FEXCorePresetManager.INTERMEDIATE, FEXCorePresetManager.PERFORMANCE,
)

@Composable
fun FEXCorePresetsDialog(visible: Boolean, onDismiss: () -> Unit) {
    if (visible) EnvPresetsDialog(stringResource(R.string.settings_emulation_fexcore_presets_title), FEXCORE_BUILT_IN_PRESETS, FEXCorePresetManager.PRESETS_FILE, onDismiss)
}

/**
 * The fallback comes first, then each installed profile's entryName, with duplicates dropped after
 * the first. Example: fallback "turnip" with profiles "turnip" and "x" gives ["turnip", "x"].
 */
private fun installedVersions(context: Context, type: String, fallback: String) =
    (listOf(fallback) + com.winlator.contents.ContentsManager(context).getProfiles(type).map { it.entryName }).distinct()

/**
 * Edits a container's settings ([initialConfig]); Save hands them to [onSave]. [default]: the
 * settings new containers start with, which have no name of their own.
 */
@Composable
fun ContainerConfigDialog(
    visible: Boolean,
    default: Boolean,
    title: String,
    initialConfig: ContainerData,
    onDismissRequest: () -> Unit,
    onSave: (ContainerData) -> Unit,
) {
    if (!visible) return
    val context = LocalContext.current
    // Keyed on initialConfig, so passing a different config object discards unsaved edits.
    val config = remember(initialConfig) { mutableStateOf(initialConfig) }
    val c = config.value
    // These lists are remembered without keys. Content installed or presets saved while the dialog
    // is open don't appear until it is composed again.
    val drivers = remember { installedVersions(context, "Turnip", "turnip") }
    // drop(1) removes the fallback that installedVersions always puts first, since the fixed list
    // already starts with "dxvk".
    val wrappers = remember { listOf("dxvk", "vkd3d", "wined3d") + installedVersions(context, "DXVK", "dxvk").drop(1) }
    val emulators = listOf("box64", "fexcore")
    val fexPresets = remember { FEXCORE_BUILT_IN_PRESETS + customPresets(File(context.filesDir, FEXCorePresetManager.PRESETS_FILE)).keys().asSequence().toList() }
    // Save passes the current copy to onSave but doesn't close the dialog; that is left to the
    // caller.
    ThemedAlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = { onSave(config.value) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Only named containers get a name field; the default settings have no name to
                // edit.
                if (!default) OutlinedTextField(c.name, { config.value = c.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Name") })
                OutlinedTextField(c.screenSize, { config.value = c.copy(screenSize = it) }, Modifier.fillMaxWidth(), label = { Text("Screen size") })
                // A value missing from the list gives -1, which is shown as the first entry. The
                // config keeps the old value until another is picked. Example: driver "foo" shows
                // as "turnip", yet saving untouched keeps "foo".
                SettingsListDropdown(drivers.indexOf(c.graphicsDriver).coerceAtLeast(0), drivers, { Text("Graphics driver") }, { config.value = c.copy(graphicsDriver = drivers[it]) })
                SettingsListDropdown(wrappers.indexOf(c.dxwrapper).coerceAtLeast(0), wrappers, { Text("DX wrapper") }, { config.value = c.copy(dxwrapper = wrappers[it]) })
                OutlinedTextField(c.dxwrapperConfig, { config.value = c.copy(dxwrapperConfig = it) }, Modifier.fillMaxWidth(), label = { Text("DX wrapper config") })
                SettingsListDropdown(emulators.indexOf(c.emulator).coerceAtLeast(0), emulators, { Text("Emulator") }, { config.value = c.copy(emulator = emulators[it]) })
                // The preset choice is shown whichever emulator is selected.
                SettingsListDropdown(fexPresets.indexOf(c.fexcorePreset).coerceAtLeast(0), fexPresets, { Text("FEXCore preset") }, { config.value = c.copy(fexcorePreset = fexPresets[it]) })
                OutlinedTextField(c.envVars, { config.value = c.copy(envVars = it) }, Modifier.fillMaxWidth(), label = { Text("Environment variables") })
            }
        },
    )
}
