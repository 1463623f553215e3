/*
 * Edits how one stick or trackpad behaves and what its click sends. The small row and button
 * composables here let the dialog's content open binding editors and add or remove menu slots.
 * AnalogPickerDialog copies every field of the starting EditAnalog into its own remembered state.
 * It hands those states to AnalogPickerDialogContent, with flags that say which sections the
 * chosen mode shows, and on Apply it builds a new EditAnalog from all of them. Setting editingDir,
 * editingSlot or editingClick opens a nested BindingPickerDialog: its Apply writes the chosen
 * binding back into that state and clears the flag, while its Cancel only clears the flag.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditAnalog
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditMenuSlot
import app.jalmetra.steamcontroller.Stick
import app.jalmetra.ui.theme.ThemedDialogSurface

@Composable
fun DirectionalBindingContent(label: String, binding: EditBinding, open: () -> Unit) = DetailRow(label, summarize(binding), open)

/**
 * Shows "None" while there is no center slot, and otherwise summarizes the slot's binding rather
 * than its label.
 */
@Composable
fun CenterSlotContent(openCenter: () -> Unit, menuCenter: MutableState<EditMenuSlot?>) =
    DetailRow("Center", menuCenter.value?.let { summarize(it.binding) } ?: "None", openCenter)

/**
 * A slot with a blank label is listed as "Slot".
 */
@Composable
fun SlotContent(editSlot: () -> Unit, slot: EditMenuSlot) = DetailRow(slot.label.ifBlank { "Slot" }, summarize(slot.binding), editSlot)

@Composable
fun RemoveSlotContent(removeSlot: () -> Unit) {
    TextButton(onClick = removeSlot) { Text("Remove") }
}

@Composable
fun AddSlotContent(addSlot: () -> Unit, mode: AnalogMode) {
    // BUTTON_PAD calls its entries cells; every other mode calls them slots.
    TextButton(onClick = addSlot) { Text(if (mode == AnalogMode.BUTTON_PAD) "+ Add cell" else "+ Add slot") }
}

@Composable
fun ClickBindContent(openClick: () -> Unit, clickBind: MutableState<EditBinding?>) = DetailRow("Click", summarize(clickBind.value), openClick)

/**
 * Edits a stick's or trackpad's behaviour ([current], null for the default) and its click
 * binding; Apply hands both to [onApply].
 */
@Composable
fun AnalogPickerDialog(
    surface: AnalogSurface,
    current: EditAnalog?,
    click: EditBinding?,
    actionSets: List<Pair<String, String>>,
    onApply: (EditAnalog, EditBinding?) -> Unit,
    onCancel: () -> Unit,
) {
    // A null current edits the defaults of EditAnalog().
    val a = current ?: EditAnalog()
    // Every state below is remembered without keys, so it is filled from current and click only on
    // first composition, and new arguments later do not reset edits in progress. The mode is kept
    // as its enum name and turned back into an AnalogMode on each recomposition.
    val modeKey = remember { mutableStateOf(a.mode.name) }
    val sens = remember { mutableIntStateOf(a.sensitivity) }
    val dead = remember { mutableIntStateOf(a.deadzone) }
    val smoothing = remember { mutableIntStateOf(a.smoothing) }
    val jitter = remember { mutableIntStateOf(a.jitter) }
    val scrollStep = remember { mutableIntStateOf(a.scrollStep) }
    val outStick = remember { mutableStateOf(a.outStick.name) }
    val curve = remember { mutableStateOf(a.curve) }
    val invertY = remember { mutableStateOf(a.invertY) }
    val dUp = remember { mutableStateOf(a.up) }
    val dDown = remember { mutableStateOf(a.down) }
    val dLeft = remember { mutableStateOf(a.left) }
    val dRight = remember { mutableStateOf(a.right) }
    // Holds "UP", "DOWN", "LEFT" or "RIGHT" while a direction is being edited; it must match a key
    // of dirs, because getValue throws on any other value.
    val editingDir = remember { mutableStateOf<String?>(null) }
    val menuCols = remember { mutableIntStateOf(a.menuCols) }
    val menuRows = remember { mutableIntStateOf(a.menuRows) }
    val menuHold = remember { mutableStateOf(a.menuHold) }
    val menuOnClick = remember { mutableStateOf(a.menuOnClick) }
    val menuDirectional = remember { mutableStateOf(a.menuDirectional) }
    // Index of the slot being edited: a negative value means the center slot, and null means no
    // slot is being edited.
    val editingSlot = remember { mutableStateOf<Int?>(null) }
    val menuCenter = remember { mutableStateOf(a.menuCenter) }
    val slots = remember { mutableStateOf(a.slots) }
    val editingClick = remember { mutableStateOf(false) }
    val clickBind = remember { mutableStateOf(click) }
    val nav = remember { ScNavState() }
    val mode = AnalogMode.valueOf(modeKey.value)
    // Radial, touch-menu and button-pad modes edit menu slots, while mouse, joystick and
    // flick-stick move something, which turns on the sensitivity and invert sections.
    val isMenu = mode == AnalogMode.RADIAL || mode == AnalogMode.TOUCH_MENU || mode == AnalogMode.BUTTON_PAD
    val moves = mode == AnalogMode.MOUSE || mode == AnalogMode.JOYSTICK || mode == AnalogMode.FLICK_STICK
    // Rebuilt on every recomposition from the current mode. For example, a stick in SCROLL_WHEEL
    // shows sensitivity and deadzone but no curve or invert, and a trackpad in the same mode shows
    // no deadzone either.
    val content = AnalogPickerDialogContent(
        modeOptions = AnalogMode.entries.map { it.name to modeLabel(it) },
        nav = nav,
        showSens = moves || mode == AnalogMode.SCROLL_WHEEL,
        // A stick rests off centre by its deadzone; a trackpad's finger is smoothed instead.
        showDead = surface.isStick && (moves || mode == AnalogMode.SCROLL_WHEEL || mode == AnalogMode.DPAD),
        showTouchFeel = !surface.isStick && mode == AnalogMode.MOUSE,
        mode = mode,
        showCurve = mode == AnalogMode.MOUSE || mode == AnalogMode.JOYSTICK,
        showInvert = moves,
        isMenu = isMenu,
        isGrid = mode == AnalogMode.TOUCH_MENU || mode == AnalogMode.BUTTON_PAD,
        surface = surface,
        modeKey = modeKey, sens = sens, dead = dead, smoothingPct = smoothing, jitter = jitter, scrollStep = scrollStep,
        outStick = outStick, curve = curve, invertY = invertY, dUp = dUp, dDown = dDown, dLeft = dLeft, dRight = dRight,
        editingDir = editingDir, menuCols = menuCols, menuRows = menuRows, menuHold = menuHold, menuOnClick = menuOnClick,
        menuDirectional = menuDirectional, editingSlot = editingSlot, menuCenter = menuCenter, slots = slots,
        editingClick = editingClick, clickBind = clickBind,
    )
    // Reads every state when pressed and copies all of them, including those of sections the
    // chosen mode hides, so switching mode and back loses nothing. outStick is turned back from
    // its name into a Stick here.
    val apply = {
        onApply(
            EditAnalog(
                mode, sens.intValue, dead.intValue, smoothing.intValue, jitter.intValue, scrollStep.intValue,
                Stick.valueOf(outStick.value), curve.value, invertY.value, dUp.value, dDown.value, dLeft.value, dRight.value,
                menuCols.intValue, menuRows.intValue, menuHold.value, menuOnClick.value, menuDirectional.value,
                menuCenter.value, slots.value,
            ),
            clickBind.value,
        )
    }
    // Turning off the platform default width lets the surface take 95% of the screen width.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.95f).heightIn(max = 720.dp), MaterialTheme.shapes.large) {
            ScNavDialogColumn(nav, onCancel, Modifier.padding(16.dp), scrollable = true) {
                ScBackTitle(surface.label, onCancel)
                content.Content(this)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    ScNavItem(nav, 1001, 0, onClick = onCancel) { TextButton(onClick = onCancel) { Text("Cancel") } }
                    ScNavItem(nav, 1001, 1, onClick = apply) { TextButton(onClick = apply) { Text("Apply") } }
                }
            }
        }
    }
    val dirs = mapOf("UP" to dUp, "DOWN" to dDown, "LEFT" to dLeft, "RIGHT" to dRight)
    editingDir.value?.let { dir ->
        val state = dirs.getValue(dir)
        BindingPickerDialog("${surface.label} $dir", state.value, actionSets, onApply = { state.value = it; editingDir.value = null }, onCancel = { editingDir.value = null })
    }
    editingSlot.value?.let { i ->
        val slot = (if (i < 0) menuCenter.value else slots.value.getOrNull(i)) ?: EditMenuSlot()
        // Slots are titled counting from one, so index 0 reads "Slot 1".
        BindingPickerDialog(if (i < 0) "Center" else "Slot ${i + 1}", slot.binding, actionSets, onApply = { b ->
            if (i < 0) menuCenter.value = slot.copy(binding = b)
            else slots.value = slots.value.toMutableList().also { it[i] = slot.copy(binding = b) }
            editingSlot.value = null
        }, onCancel = { editingSlot.value = null })
    }
    // With no click binding yet, the picker starts from an empty EditBinding.
    if (editingClick.value) {
        BindingPickerDialog(
            if (surface.isStick) "Stick click" else "Pad click", clickBind.value ?: EditBinding(), actionSets,
            onApply = { clickBind.value = it; editingClick.value = false }, onCancel = { editingClick.value = false },
        )
    }
}
