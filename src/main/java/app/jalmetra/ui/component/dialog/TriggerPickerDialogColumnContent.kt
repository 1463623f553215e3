/*
 * Edits one trigger's behaviour, analog axis, two-stage thresholds, per-stage commands and its
 * click binding. TriggerPickerDialog keeps every edited value in remembered state holders seeded
 * from its inputs. It passes those holders to the column content, which reads and writes them
 * directly. Tapping a stage or click row sets a flag that opens a nested BindingPickerDialog; that
 * picker's Apply writes back into the holder and clears the flag. Nothing reaches the caller until
 * Apply invokes onApply.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.steamcontroller.EditTrigger
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.ui.theme.ThemedDialogSurface

import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.TriggerEditMode

/**
 * Column content of the trigger picker dialog: the behavior dropdown, the
 * analog output axis (when a mode is set), thresholds and per-stage commands
 * for STAGED mode, and the trigger click binding.
 */
@Composable
private fun ColumnScope.TriggerPickerDialogColumnContent(
    modeOptions: List<Pair<String, String>>,
    nav: ScNavState,
    mode: TriggerEditMode?,
    modeKey: MutableState<String>,
    axis: MutableState<String>,
    soft: MutableIntState,
    full: MutableIntState,
    pickingStage: MutableState<String?>,
    softCmd: MutableState<EditBinding>,
    fullCmd: MutableState<EditBinding>,
    editingClick: MutableState<Boolean>,
    clickBind: MutableState<EditBinding>,
) {
    // onSelect stores only the option key string. TriggerPickerDialog turns that key back into a
    // TriggerEditMode on its next recomposition.
    LabeledDropdown(
        label = "Behavior",
        options = modeOptions,
        selected = modeKey.value,
        nav = nav,
        rowIdx = 0,
        onSelect = { modeKey.value = it },
    )
    // The axis row is hidden when no mode resolves, but axis keeps its value, so choosing a mode
    // again shows the earlier choice.
    if (mode != null) {
        Spacer(Modifier.height(8.dp))
        LabeledDropdown(
            label = "Analog axis",
            options = listOf(
                "NONE" to "None",
                "GAMEPAD_L2" to "Left trigger (LT)",
                "GAMEPAD_R2" to "Right trigger (RT)",
            ),
            selected = axis.value,
            nav = nav,
            rowIdx = 1,
            onSelect = { axis.value = it },
        )
    }

    // STAGED mode: soft/deep-pull thresholds, then one command row per stage.
    // The trigger click row below is shown for every mode.
    if (mode == TriggerEditMode.STAGED) {
        Spacer(Modifier.height(8.dp))
        // The soft slider stops at 95 while the deep slider reaches 100. The value shown is the
        // holder's current int, so the parent dialog sees each change at once.
        AnalogSlider(
            label = "Soft-pull threshold",
            value = soft.intValue,
            min = 5,
            max = 95,
            unit = "%",
            nav = nav,
            rowIdx = 2,
            onChange = { soft.intValue = it },
        )
        Spacer(Modifier.height(8.dp))
        AnalogSlider(
            label = "Deep-pull threshold",
            value = full.intValue,
            min = 5,
            max = 100,
            unit = "%",
            nav = nav,
            rowIdx = 3,
            onChange = { full.intValue = it },
        )
        Spacer(Modifier.height(8.dp))
        // remember keeps one lambda instance across recompositions, so the nav item and the
        // DetailRow share the same stable click handler. The string set here is what the nested
        // picker at the end of TriggerPickerDialog reads to choose which command to edit.
        val openSoft = remember { { pickingStage.value = "SOFT" } }
        val openFull = remember { { pickingStage.value = "FULL" } }
        ScNavItem(
            nav, 4,
            modifier = Modifier.fillMaxWidth(),
            onClick = openSoft,
        ) {
            TriggerPickerDialogSoftCommand(openSoft, softCmd.value)
        }
        ScNavItem(
            nav, 5,
            modifier = Modifier.fillMaxWidth(),
            onClick = openFull,
        ) {
            TriggerPickerDialogFullCommand(openFull, fullCmd.value)
        }
    }
    Spacer(Modifier.height(8.dp))
    ScSectionHeader("Full pull (trigger click)")
    // Sets the flag that opens the click BindingPickerDialog, shared by the nav item and the row,
    // as with the stage handlers.
    val openClick = remember { { editingClick.value = true } }
    ScNavItem(
        nav, 6,
        modifier = Modifier.fillMaxWidth(),
        onClick = openClick,
    ) {
        TriggerPickerDialogClickBinding(openClick, clickBind.value)
    }
}

/**
 * Each row shows its label with summarize(binding) and takes the same open callback its ScNavItem
 * uses.
 */
@Composable
private fun TriggerPickerDialogSoftCommand(open: () -> Unit, binding: EditBinding) = DetailRow("Soft pull", summarize(binding), open)

@Composable
private fun TriggerPickerDialogFullCommand(open: () -> Unit, binding: EditBinding) = DetailRow("Deep pull", summarize(binding), open)

@Composable
private fun TriggerPickerDialogClickBinding(open: () -> Unit, binding: EditBinding) = DetailRow("Click", summarize(binding), open)

/**
 * Edits a trigger's behaviour ([current], null for none) and its full-pull click; Apply hands
 * both to [onApply].
 */
@Composable
fun TriggerPickerDialog(
    side: TriggerSide,
    current: EditTrigger?,
    click: EditBinding?,
    actionSets: List<Pair<String, String>>,
    onApply: (EditTrigger?, EditBinding?) -> Unit,
    onCancel: () -> Unit,
) {
    // t only supplies defaults when there is no trigger. modeKey reads current directly, so a
    // missing trigger starts at "NONE".
    val t = current ?: EditTrigger()
    // remember has no keys, so these initial values are read on first composition only; later
    // changes to current or click do not reset an edit in progress.
    val modeKey = remember { mutableStateOf(current?.mode?.name ?: "NONE") }
    val axis = remember { mutableStateOf(t.axis) }
    val soft = remember { mutableIntStateOf(t.soft) }
    val full = remember { mutableIntStateOf(t.full) }
    val pickingStage = remember { mutableStateOf<String?>(null) }
    val softCmd = remember { mutableStateOf(t.softCmd) }
    val fullCmd = remember { mutableStateOf(t.fullCmd) }
    val editingClick = remember { mutableStateOf(false) }
    val clickBind = remember { mutableStateOf(click ?: EditBinding()) }
    val nav = remember { ScNavState() }
    // Recomputed on every recomposition from the key string. A key that matches no entry name
    // gives null, which hides the axis row and drops the trigger on Apply.
    val mode = TriggerEditMode.entries.firstOrNull { it.name == modeKey.value }
    // A null mode sends null for the trigger, discarding axis, thresholds and commands. For the
    // click, if click came in as null and the binding's kind is still NONE, null is sent; if a
    // click came in, its binding is sent even when set to NONE.
    val apply = {
        // A click left unbound stays out of the profile, as it came.
        val clickOut = clickBind.value.takeIf { click != null || it.kind != OutputKind.NONE }
        onApply(mode?.let { EditTrigger(it, axis.value, soft.intValue, full.intValue, softCmd.value, fullCmd.value) }, clickOut)
    }
    // usePlatformDefaultWidth = false lets the surface take 95% of the width, with its height
    // capped at 720 dp.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.95f).heightIn(max = 720.dp), MaterialTheme.shapes.large) {
            ScNavDialogColumn(nav, onCancel, Modifier.padding(16.dp), scrollable = true) {
                ScBackTitle(side.label, onCancel)
                TriggerPickerDialogColumnContent(
                    listOf("NONE" to "None", "ANALOG" to "Analog", "STAGED" to "Two-stage"), nav, mode, modeKey, axis,
                    soft, full, pickingStage, softCmd, fullCmd, editingClick, clickBind,
                )
                // Cancel and Apply both pass 7 to ScNavItem, with 0 and 1 as the second argument.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    ScNavItem(nav, 7, 0, onClick = onCancel) { TextButton(onClick = onCancel) { Text("Cancel") } }
                    ScNavItem(nav, 7, 1, onClick = apply) { TextButton(onClick = apply) { Text("Apply") } }
                }
            }
        }
    }
    // Composed outside the main Dialog as a dialog of its own. Any stage other than "SOFT" edits
    // fullCmd. The title joins the side label with the lowercased stage, so "FULL" becomes "… full
    // pull". Cancel only clears the flag and leaves the command as it was.
    pickingStage.value?.let { stage ->
        val state = if (stage == "SOFT") softCmd else fullCmd
        BindingPickerDialog("${side.label} ${stage.lowercase()} pull", state.value, actionSets, onApply = { state.value = it; pickingStage.value = null }, onCancel = { pickingStage.value = null })
    }
    // Apply replaces the local click binding and closes the picker. The result reaches the caller
    // only through the outer Apply.
    if (editingClick.value) {
        BindingPickerDialog("${side.label} click", clickBind.value, actionSets, onApply = { clickBind.value = it; editingClick.value = false }, onCancel = { editingClick.value = false })
    }
}
