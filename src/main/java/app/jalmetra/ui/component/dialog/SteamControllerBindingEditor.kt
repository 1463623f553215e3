package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditTrigger
import app.jalmetra.steamcontroller.EditableGyro
import app.jalmetra.steamcontroller.EditableHaptics
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScEditableSet
import app.jalmetra.steamcontroller.ScMenuLabelTool
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScMenuNav
import app.jalmetra.steamcontroller.ScSource
import app.jalmetra.steamcontroller.TriggerEditMode
import app.jalmetra.ui.theme.ThemedAlertDialog
import app.jalmetra.ui.theme.ThemedDialogSurface

/** The sticks and trackpads, with the click under each. */
enum class AnalogSurface(val location: ScMenuLocation, val label: String, val isStick: Boolean, val clickSource: ScSource) {
    LEFT_STICK(ScMenuLocation.LEFT_STICK, "Left stick", true, ScSource.LEFT_STICK_CLICK),
    RIGHT_STICK(ScMenuLocation.RIGHT_STICK, "Right stick", true, ScSource.RIGHT_STICK_CLICK),
    LEFT_PAD(ScMenuLocation.LEFT_PAD, "Left trackpad", false, ScSource.LEFT_PAD_CLICK),
    RIGHT_PAD(ScMenuLocation.RIGHT_PAD, "Right trackpad", false, ScSource.RIGHT_PAD_CLICK);

    fun get(profile: ScEditableProfile) = profile.surfaces[location.name]

    companion object {
        val ALL = entries
    }
}

/** The triggers, with the full-pull click of each. */
enum class TriggerSide(val label: String, val clickSource: ScSource) {
    LEFT("Left trigger", ScSource.LEFT_TRIGGER_CLICK),
    RIGHT("Right trigger", ScSource.RIGHT_TRIGGER_CLICK);

    fun get(profile: ScEditableProfile) = profile.triggers[name]
}

fun modeLabel(mode: AnalogMode) = mode.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

fun summarizeTrigger(side: EditTrigger?, fullClick: app.jalmetra.steamcontroller.EditBinding?): String {
    val mode = when (side?.mode) {
        null -> "None"
        TriggerEditMode.ANALOG -> "Analog ${side.axis.removePrefix("GAMEPAD_")}"
        TriggerEditMode.STAGED -> "Soft ${summarize(side.softCmd)}, deep ${summarize(side.fullCmd)}"
    }
    return "$mode · Click: ${summarize(fullClick)}"
}

@Composable
fun ScSourceItemContent(source: ScSource, profile: ScEditableProfile, open: () -> Unit) {
    DetailRow(source.label, profile.buttons[source.name]?.let { summarize(it) } ?: "Default", open)
}

@Composable
fun ScSurfaceItemContent(surface: AnalogSurface, profile: ScEditableProfile, open: () -> Unit) {
    val analog = surface.get(profile)
    DetailRow(
        surface.label,
        "${analog?.let { modeLabel(it.mode) } ?: "Default"} · Click: ${summarize(profile.buttons[surface.clickSource.name])}",
        open,
    )
}

@Composable
fun ScTriggerItemContent(side: TriggerSide, profile: ScEditableProfile, open: () -> Unit) = TriggerBindingRow(side, profile, open)()

/** The editor's strip: a chip per action set (the active one marked) and a new set. */
fun CmdFlowContent(nav: ScNavState, config: MutableState<ScEditableConfig>, activeSetId: MutableState<String>): @Composable () -> Unit = {
    val sets = config.value.sets
    sets.forEachIndexed { i, set ->
        val pick = { activeSetId.value = set.id }
        ScNavItem(nav, 0, i, onClick = pick) { ScChip(set.displayName, set.id == activeSetId.value, pick) }
    }
    val add = {
        val id = config.value.nextSetId()
        config.value = config.value.copy(sets = config.value.sets + ScEditableSet(id, "Set $id"))
        activeSetId.value = id
    }
    ScNavItem(nav, 0, sets.size, onClick = add) { ScChip("+ New set", false, add) }
}

/** The set's name, typed on the on-screen keyboard. */
@Composable
fun NameEditorContent(config: MutableState<ScEditableConfig>, index: Int, editingName: MutableState<Boolean>) {
    val set = config.value.sets.getOrNull(index) ?: return
    ScTextEditField(
        label = "Set name",
        value = set.name,
        onValueChange = { name ->
            config.value = config.value.copy(sets = config.value.sets.toMutableList().also { it[index] = set.copy(name = name) })
        },
        focused = true,
        onFocusChange = { if (!it) editingName.value = false },
    )
}

/**
 * The Steam controller's bindings for [storeKey]'s config: its action sets, each source, surface,
 * trigger, the gyro and haptics. Closing saves the config.
 */
@Composable
fun SteamControllerBindingEditor(storeKey: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val config = remember(storeKey) { mutableStateOf(ScConfigStore.load(context, storeKey) ?: ScEditableConfig()) }
    val activeSetId = remember(storeKey) { mutableStateOf(config.value.defaultSetId) }
    val nav = remember { ScNavState() }
    val showHelp = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ScSource?>(null) }
    val editingSurface = remember { mutableStateOf<AnalogSurface?>(null) }
    val renamingMenu = remember { mutableStateOf<Pair<String, ScMenuLocation>?>(null) }
    val editingTrigger = remember { mutableStateOf<TriggerSide?>(null) }
    val editingGyro = remember { mutableStateOf(false) }
    val editingHaptics = remember { mutableStateOf(false) }
    val rawMenus = remember(storeKey) { ScConfigStore.rawConfig(context, storeKey)?.let { ScMenuLabelTool.enumerate(it) } ?: emptyList() }
    val activeIdx = config.value.sets.indexOfFirst { it.id == activeSetId.value }.coerceAtLeast(0)
    val profile = config.value.sets[activeIdx].profile
    val update: ((ScEditableProfile) -> ScEditableProfile) -> Unit = { change ->
        val sets = config.value.sets.toMutableList()
        sets[activeIdx] = sets[activeIdx].copy(profile = change(sets[activeIdx].profile))
        config.value = config.value.copy(sets = sets)
    }
    val actionSets = config.value.sets.filter { it.id != activeSetId.value }.map { it.id to it.name }
    val close = {
        ScConfigStore.save(context, storeKey, config.value)
        onDismiss()
    }
    val scrollState = rememberScrollState()
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxSize()) {
            ScNavDialogColumn(
                nav, close, Modifier.padding(16.dp),
                onBumper = { d ->
                    val sets = config.value.sets
                    activeSetId.value = sets[(activeIdx + d + sets.size) % sets.size].id
                },
                onHelp = { showHelp.value = true },
                onClose = close,
            ) {
                BindingEditorColumnContent(
                    scrollState, close, showHelp, nav, config, activeSetId, profile, rawMenus, activeIdx, editing,
                    editingSurface, renamingMenu, editingTrigger, editingGyro, editingHaptics,
                )(this)
            }
        }
    }
    editing.value?.let { source ->
        BindingPickerDialog(
            source.label, profile.buttons[source.name] ?: app.jalmetra.steamcontroller.EditBinding(), actionSets,
            onApply = { b -> update { it.copy(buttons = it.buttons + (source.name to b)) }; editing.value = null },
            onCancel = { editing.value = null },
        )
    }
    editingSurface.value?.let { surface ->
        AnalogPickerDialog(surface, surface.get(profile), profile.buttons[surface.clickSource.name], actionSets, onApply = { analog, click ->
            update { p ->
                p.copy(
                    surfaces = p.surfaces + (surface.location.name to analog),
                    buttons = if (click == null) p.buttons - surface.clickSource.name else p.buttons + (surface.clickSource.name to click),
                )
            }
            editingSurface.value = null
        }, onCancel = { editingSurface.value = null })
    }
    editingTrigger.value?.let { side ->
        TriggerPickerDialog(side, side.get(profile), profile.buttons[side.clickSource.name], actionSets, onApply = { trigger, click ->
            update { p ->
                p.copy(
                    triggers = if (trigger == null) p.triggers - side.name else p.triggers + (side.name to trigger),
                    buttons = if (click == null) p.buttons - side.clickSource.name else p.buttons + (side.clickSource.name to click),
                )
            }
            editingTrigger.value = null
        }, onCancel = { editingTrigger.value = null })
    }
    if (editingGyro.value) {
        GyroEditorDialog(profile.gyro ?: EditableGyro()) { gyro -> update { it.copy(gyro = gyro) }; editingGyro.value = false }
    }
    if (editingHaptics.value) {
        HapticsEditorDialog(profile.haptics ?: EditableHaptics()) { haptics -> update { it.copy(haptics = haptics) }; editingHaptics.value = false }
    }
    renamingMenu.value?.let { (setId, location) ->
        ScMenuLabelEditorDialog(storeKey, onDismiss = { renamingMenu.value = null }, filterSetId = setId, filterLocation = location.name)
    }
    if (showHelp.value) {
        ThemedAlertDialog(
            onDismissRequest = { showHelp.value = false },
            confirmButton = { TextButton(onClick = { showHelp.value = false }) { Text("OK") } },
            title = { Text("Controller navigation") },
            text = {
                Column {
                    ScNavHelpDirectionsRow()
                    ScMenuNav.CONTROLS.forEach { ScNavHelpRow(it) }
                }
            },
        )
    }
}

/** A page of settings for the controller: Back hands them to [onDone]. */
@Composable
private fun ScSettingsPage(title: String, onDone: () -> Unit, content: @Composable (ScNavState) -> Unit) {
    val nav = remember { ScNavState() }
    Dialog(onDismissRequest = onDone) {
        ThemedDialogSurface(shape = MaterialTheme.shapes.large) {
            ScNavDialogColumn(nav, onDone, Modifier.padding(16.dp)) {
                ScBackTitle(title, onDone)
                content(nav)
            }
        }
    }
}

@Composable
private fun GyroEditorDialog(initial: EditableGyro, onDone: (EditableGyro) -> Unit) {
    val gyro = remember { mutableStateOf(initial) }
    ScSettingsPage("Gyro", { onDone(gyro.value) }) { nav ->
        val g = gyro.value
        AnalogToggle("On", g.bind, nav, 0) { gyro.value = g.copy(bind = it) }
        AnalogSlider("Acceleration curve", g.accelCurve, 0, 4, "", nav, 1) { gyro.value = g.copy(accelCurve = it) }
        AnalogSlider("Aim X", (g.aimX * 10).toInt(), 1, 50, "", nav, 2) { gyro.value = g.copy(aimX = it / 10.0) }
        AnalogSlider("Aim Y", (g.aimY * 10).toInt(), 1, 50, "", nav, 3) { gyro.value = g.copy(aimY = it / 10.0) }
        AnalogToggle("Invert X", g.invX, nav, 4) { gyro.value = g.copy(invX = it) }
        AnalogToggle("Invert Y", g.invY, nav, 5) { gyro.value = g.copy(invY = it) }
    }
}

@Composable
private fun HapticsEditorDialog(initial: EditableHaptics, onDone: (EditableHaptics) -> Unit) {
    val haptics = remember { mutableStateOf(initial) }
    ScSettingsPage("Haptics", { onDone(haptics.value) }) { nav ->
        val h = haptics.value
        AnalogToggle("On", h.enabled, nav, 0) { haptics.value = h.copy(enabled = it) }
        AnalogSlider("Intensity", h.intensity, 1, 5, "", nav, 1) { haptics.value = h.copy(intensity = it) }
    }
}

@Composable
fun RootMenuItemContent(label: String) {
    Text(label, Modifier.fillMaxWidth().padding(12.dp), style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun RootMenuBackContent(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("Back") }
}

/** The Steam controller's menu for [storeKey]'s config: its bindings and its menus' labels. */
@Composable
fun SteamControllerDialog(storeKey: String, onDismiss: () -> Unit) {
    val page = remember { mutableStateOf<String?>(null) }
    when (page.value) {
        "bindings" -> SteamControllerBindingEditor(storeKey) { page.value = null }
        "labels" -> ScMenuLabelEditorDialog(storeKey, onDismiss = { page.value = null })
        else -> Dialog(onDismissRequest = onDismiss) {
            ThemedDialogSurface(Modifier.heightIn(max = 560.dp), MaterialTheme.shapes.large) {
                ScRootMenuDialogBody(
                    "Steam controller",
                    listOf("Edit bindings" to { page.value = "bindings" }, "Menu labels" to { page.value = "labels" }),
                    onDismiss,
                )
            }
        }
    }
}
