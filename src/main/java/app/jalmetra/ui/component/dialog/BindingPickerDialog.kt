/*
 * Builds a dialog that picks one controller binding: what it sends (a key, a mouse button, a
 * gamepad button, an action set or a layer) and how it fires. BindingPickerDialog copies each
 * field of the current binding into remembered state and shows the tabs through
 * BindingPickerColumnContent, which uses the command rows defined here. On Apply it folds that
 * state back into an EditBinding with stagedBinding. Each command chip is an ScNavItem addressed
 * by a nav line and an item index, and the bumpers cycle through the tabs. summarize turns any
 * binding into the one line of text that the editors show.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.steamcontroller.EditActivator
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.ui.theme.ThemedDialogSurface
import com.winlator.xserver.Pointer

/** The picker's command tabs. */
enum class CmdTab(val label: String) {
    /**
     * Declaration order is the tab order that the bumpers step through, wrapping at both ends.
     */
    KEYBOARD("Keyboard"), NUMPAD("Numpad"), MOUSE("Mouse"), GAMEPAD("Gamepad"), ACTION_SETS("Action sets"), ADVANCED("Advanced")
}

/** Key names (the X keycodes' without "KEY_") by keyboard row. */
val KB_ROWS = listOf(
    listOf("ESC", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "BKSP"),
    listOf("TAB", "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"),
    listOf("A", "S", "D", "F", "G", "H", "J", "K", "L", "ENTER"),
    listOf("Z", "X", "C", "V", "B", "N", "M"),
    listOf("SPACE", "UP", "DOWN", "LEFT", "RIGHT"),
)
/**
 * Numpad keys keep the "KP_" prefix in the stored key. Chips and summaries drop the prefix, and it
 * makes an opened binding start on the Numpad tab.
 */
val NUMPAD_ROWS = listOf(
    listOf("KP_7", "KP_8", "KP_9"),
    listOf("KP_4", "KP_5", "KP_6"),
    listOf("KP_1", "KP_2", "KP_3"),
    listOf("KP_0", "KP_ENTER"),
)
private val MODIFIERS = listOf("SHIFT", "CTRL", "ALT")
/**
 * A gamepad button is stored by its index in this list, so the order here decides which label a
 * stored gpBtn shows.
 */
private val GAMEPAD_BUTTONS = listOf("A", "B", "X", "Y", "LB", "RB", "Back", "Start", "L3", "R3")
/**
 * Mouse bindings store the button's enum name; these labels are used only for display.
 */
private val MOUSE_BUTTONS = listOf(
    Pointer.Button.BUTTON_LEFT to "Left click", Pointer.Button.BUTTON_MIDDLE to "Middle click", Pointer.Button.BUTTON_RIGHT to "Right click",
    Pointer.Button.BUTTON_SCROLL_UP to "Scroll up", Pointer.Button.BUTTON_SCROLL_DOWN to "Scroll down",
)

/** The nav line of the picker's Clear row; Cancel and Apply sit on the line after it. */
private const val APPLY_LINE = 100

@Composable
fun CmdTabRow(cmdTabs: List<CmdTab>, active: CmdTab, onSelect: (CmdTab) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        cmdTabs.forEach { ScChip(it.label, it == active) { onSelect(it) } }
    }
}

@Composable
fun ModifierRow(set: Set<String>, pkNav: ScNavState, firstItem: Int, onToggle: (String) -> Unit) {
    CmdFlow {
        // Chips read "Shift", "Ctrl" and "Alt", while the toggle passes the uppercase name that is
        // kept in the set.
        MODIFIERS.forEachIndexed { i, m ->
            ScNavItem(pkNav, firstItem, i, onClick = { onToggle(m) }) { ScChip(m.lowercase().replaceFirstChar { it.uppercase() }, m in set) { onToggle(m) } }
        }
    }
}

/** The keys of [layout], one nav line each from [firstItem]. */
@Composable
fun KeyGrid(layout: List<List<String>>, selected: String?, pkNav: ScNavState, firstItem: Int, onPick: (String) -> Unit) {
    // Row r of the layout is nav line firstItem + r, and each key's column is its item index on
    // that line.
    layout.forEachIndexed { row, keys ->
        CmdFlow {
            keys.forEachIndexed { col, key ->
                ScNavItem(pkNav, firstItem + row, col, onClick = { onPick(key) }) { ScChip(key.removePrefix("KP_"), key == selected) { onPick(key) } }
            }
        }
    }
}

@Composable
fun MouseCommands(pkNav: ScNavState, kind: MutableState<OutputKind>, button: MutableState<String>) {
    // A pick sets both the kind and the button, and a chip is marked only when both match, so a
    // binding of another kind shows no mouse chip as selected.
    MOUSE_BUTTONS.forEachIndexed { i, (b, label) ->
        val pick = { kind.value = OutputKind.MOUSE_BUTTON; button.value = b.name }
        ScNavItem(pkNav, 0, i, onClick = pick) { ScChip(label, kind.value == OutputKind.MOUSE_BUTTON && button.value == b.name, pick) }
    }
}

@Composable
fun GamepadButtonCommands(pkNav: ScNavState, kind: MutableState<OutputKind>, buttonIndex: MutableState<Int>) {
    GAMEPAD_BUTTONS.forEachIndexed { i, label ->
        val pick = { kind.value = OutputKind.GAMEPAD_BUTTON; buttonIndex.value = i }
        // Uses the same scheme as the mouse row, storing the button's index in GAMEPAD_BUTTONS.
        ScNavItem(pkNav, 0, i, onClick = pick) { ScChip(label, kind.value == OutputKind.GAMEPAD_BUTTON && buttonIndex.value == i, pick) }
    }
}

@Composable
fun LayerCommands(actionSets: List<Pair<String, String>>, pkNav: ScNavState, kind: MutableState<OutputKind>, targetSetId: MutableState<String>) {
    actionSets.forEachIndexed { i, (id, name) ->
        val pick = { kind.value = OutputKind.LAYER; targetSetId.value = id }
        // A set with a blank name is shown as "Set " followed by its id.
        ScNavItem(pkNav, 2, i, onClick = pick) { ScChip(name.ifBlank { "Set $id" }, kind.value == OutputKind.LAYER && targetSetId.value == id, pick) }
    }
}

@Composable
fun Clear(onClear: () -> Unit) {
    TextButton(onClick = onClear) { Text("Clear") }
}

fun uiLabel(a: EditActivator) = when (a) {
    EditActivator.REGULAR -> "Regular press"
    EditActivator.DOUBLE_PRESS -> "Double press"
    EditActivator.LONG_PRESS -> "Long press"
    EditActivator.TURBO -> "Turbo"
    EditActivator.RELEASE -> "On release"
}

/** The label of an activator's timing, or null where it has none. */
fun timingLabel(a: EditActivator) = when (a) {
    EditActivator.DOUBLE_PRESS -> "Double-press window"
    EditActivator.LONG_PRESS -> "Hold time"
    EditActivator.TURBO -> "Repeat interval"
    else -> null
}

/** An activator's own timing (the runtime activators' defaults), 0 where it has none. */
fun defaultMs(a: EditActivator) = when (a) {
    EditActivator.DOUBLE_PRESS -> 300
    EditActivator.LONG_PRESS -> 500
    EditActivator.TURBO -> 80
    else -> 0
}

/**
 * Gathers the picker's staged fields into an EditBinding by name. Fields it does not pass, such as
 * the nudge offsets or inheritDesc, take the constructor's defaults.
 */
fun stagedBinding(
    kind: OutputKind,
    key: String,
    mods: Set<String>,
    gpBtn: Int,
    dpad: Int,
    mouseBtn: String,
    targetSetId: String,
    layerId: String,
    layerOp: String,
    activator: EditActivator,
    activatorMs: Int,
) = EditBinding(
    kind = kind, key = key, mods = mods, gpBtn = gpBtn, dpad = dpad, mouseBtn = mouseBtn, targetSetId = targetSetId,
    layerId = layerId, layerOp = layerOp, activator = activator, activatorMs = activatorMs,
)

/** What a binding sends, in words. */
fun summarize(b: EditBinding?): String = when (b?.kind) {
    // Null and NONE read "None" with no suffix. Every other kind gets " · " and the activator's
    // label appended, unless the activator is REGULAR.
    null, OutputKind.NONE -> "None"
    OutputKind.INHERIT -> b.inheritDesc.ifBlank { "Inherited" }
    // A KEY binding with mods CTRL and SHIFT, key "KP_5" and a LONG_PRESS activator reads
    // "Ctrl+Shift+5 (numpad) · Long press"; the modifiers appear in the set's iteration order.
    OutputKind.KEY -> (b.mods.map { it.lowercase().replaceFirstChar { c -> c.uppercase() } } + b.key.removePrefix("KP_")).joinToString("+") +
        if (b.key.startsWith("KP_")) " (numpad)" else ""
    // A button name not found in MOUSE_BUTTONS is shown as stored.
    OutputKind.MOUSE_BUTTON -> MOUSE_BUTTONS.firstOrNull { it.first.name == b.mouseBtn }?.second ?: b.mouseBtn
    OutputKind.MOUSE_NUDGE -> "Mouse nudge (${b.nudgeDx},${b.nudgeDy})"
    // gpBtn 3 reads "Pad Y", while an index past the list, such as 12, reads "Pad #12".
    OutputKind.GAMEPAD_BUTTON -> "Pad ${GAMEPAD_BUTTONS.getOrElse(b.gpBtn) { "#${b.gpBtn}" }}"
    // When DPAD_DIRECTIONS gives null for the index, the generic "Pad D-Pad" is shown.
    OutputKind.GAMEPAD_DPAD -> ScEditableProfile.DPAD_DIRECTIONS[b.dpad] ?: "Pad D-Pad"
    OutputKind.SWITCH_ACTION_SET -> "Switch to set ${b.targetSetId}"
    OutputKind.LAYER -> "Layer ${b.layerId} (${b.layerOp.lowercase()})"
    OutputKind.SHOW_KEYBOARD -> "Show keyboard"
    OutputKind.OPEN_QUICK_MENU -> "Open QuickMenu"
} + if (b != null && b.kind != OutputKind.NONE && b.activator != EditActivator.REGULAR) " · ${uiLabel(b.activator)}" else ""

/**
 * Picks one binding: [current] staged in the picker's tabs; Apply hands the staged binding to
 * [onApply] (an inherited binding or mouse nudge that no pick replaced is kept as it was).
 */
@Composable
fun BindingPickerDialog(
    title: String,
    current: EditBinding,
    actionSets: List<Pair<String, String>>,
    onApply: (EditBinding) -> Unit,
    onCancel: () -> Unit,
    showActivator: Boolean = true,
) {
    val kind = remember { mutableStateOf(current.kind) }
    // Opens on the tab that holds the current binding's command; NONE, INHERIT and any other kind
    // start on Keyboard.
    val tab = remember {
        mutableStateOf(
            when (current.kind) {
                OutputKind.KEY -> if (current.key.startsWith("KP_")) CmdTab.NUMPAD else CmdTab.KEYBOARD
                OutputKind.MOUSE_BUTTON, OutputKind.MOUSE_NUDGE -> CmdTab.MOUSE
                OutputKind.GAMEPAD_BUTTON, OutputKind.GAMEPAD_DPAD -> CmdTab.GAMEPAD
                OutputKind.SWITCH_ACTION_SET -> CmdTab.ACTION_SETS
                OutputKind.LAYER, OutputKind.SHOW_KEYBOARD, OutputKind.OPEN_QUICK_MENU -> CmdTab.ADVANCED
                else -> CmdTab.KEYBOARD
            },
        )
    }
    // Every staged field is remembered once from current, and each tab edits only its own fields.
    // Switching tabs therefore keeps what was staged on the other tabs until Apply reads the
    // chosen kind.
    val modifiers = remember { mutableStateOf(current.mods) }
    val keyName = remember { mutableStateOf(current.key) }
    val mouseButton = remember { mutableStateOf(current.mouseBtn) }
    val gamepadIdx = remember { mutableStateOf(current.gpBtn) }
    val dpadIndex = remember { mutableStateOf(current.dpad) }
    val targetSetId = remember { mutableStateOf(current.targetSetId) }
    val layerOp = remember { mutableStateOf(current.layerOp) }
    val layerId = remember { mutableStateOf(current.layerId) }
    val activator = remember { mutableStateOf(current.activator) }
    val activatorMs = remember { mutableIntStateOf(current.activatorMs) }
    val pkNav = remember { ScNavState() }
    val tabs = CmdTab.entries
    // An INHERIT or MOUSE_NUDGE binding whose kind was left unchanged is returned as it is,
    // because stagedBinding would drop its inheritDesc or nudge offsets. Reopening a nudge and
    // pressing Apply therefore keeps its offsets. Any other result is rebuilt from the staged
    // state.
    val apply = {
        onApply(
            if (kind.value == current.kind && kind.value in setOf(OutputKind.INHERIT, OutputKind.MOUSE_NUDGE)) current
            else stagedBinding(
                kind.value, keyName.value, modifiers.value, gamepadIdx.value, dpadIndex.value, mouseButton.value,
                targetSetId.value, layerId.value, layerOp.value, activator.value, activatorMs.intValue,
            ),
        )
    }
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.95f).heightIn(max = 720.dp), MaterialTheme.shapes.large) {
            // Adding tabs.size before the modulo keeps a step of -1 from going negative: from
            // KEYBOARD at index 0 it gives (0 - 1 + 6) % 6 = 5, which is ADVANCED.
            ScNavDialogColumn(pkNav, onCancel, Modifier.padding(16.dp), onBumper = { d ->
                tab.value = tabs[(tabs.indexOf(tab.value) + d + tabs.size) % tabs.size]
            }, scrollable = true) {
                // BindingPickerColumnContent returns content that is then invoked on this column's
                // scope.
                BindingPickerColumnContent(
                    headerContent = { ScBackTitle(title, onCancel) },
                    current = current, tabs = tabs, pkNav = pkNav, actionSets = actionSets, showActivator = showActivator,
                    applyLine = APPLY_LINE, kind = kind, tab = tab, modifiers = modifiers, keyName = keyName,
                    mouseButton = mouseButton, gamepadIdx = gamepadIdx, dpadIndex = dpadIndex, targetSetId = targetSetId,
                    layerOp = layerOp, layerId = layerId, activator = activator, activatorMs = activatorMs,
                )(this)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel and Apply sit on nav line APPLY_LINE + 1, that is 101, right after
                    // the Clear row.
                    ScNavItem(pkNav, APPLY_LINE + 1, 0, onClick = onCancel) { TextButton(onClick = onCancel) { Text("Cancel") } }
                    ScNavItem(pkNav, APPLY_LINE + 1, 1, onClick = apply) { TextButton(onClick = apply) { Text("Apply") } }
                }
            }
        }
    }
}
