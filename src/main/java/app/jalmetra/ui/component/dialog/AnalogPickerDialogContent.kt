/*
 * Builds the analog-input settings column out of labelled dropdowns, sliders, toggles and
 * navigable rows. Each row is registered with the shared ScNavState under a fixed row index, so
 * the controller can move through it. The caller supplies the visibility flags and the mode, plus
 * one MutableState holder per setting. Each control writes its new value directly into its holder,
 * so the caller owns and reads back all state. Rows that open a nested editor (a direction, a menu
 * slot, the center slot or the click binding) only set a marker such as editingDir, editingSlot or
 * editingClick.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditCurve
import app.jalmetra.steamcontroller.EditMenuSlot

/** Column body of the analog picker dialog; row indices drive controller navigation. */
internal class AnalogPickerDialogContent(
    private val modeOptions: List<Pair<String, String>>,
    private val nav: ScNavState,
    private val showSens: Boolean,
    private val showDead: Boolean,
    private val showTouchFeel: Boolean,
    private val mode: AnalogMode,
    private val showCurve: Boolean,
    private val showInvert: Boolean,
    private val isMenu: Boolean,
    private val isGrid: Boolean,
    private val surface: AnalogSurface,
    private val modeKey: MutableState<String>,
    private val sens: MutableIntState,
    private val dead: MutableIntState,
    private val smoothingPct: MutableIntState,
    private val jitter: MutableIntState,
    private val scrollStep: MutableIntState,
    private val outStick: MutableState<String>,
    private val curve: MutableState<EditCurve>,
    private val invertY: MutableState<Boolean>,
    private val dUp: MutableState<EditBinding>,
    private val dDown: MutableState<EditBinding>,
    private val dLeft: MutableState<EditBinding>,
    private val dRight: MutableState<EditBinding>,
    private val editingDir: MutableState<String?>,
    private val menuCols: MutableIntState,
    private val menuRows: MutableIntState,
    private val menuHold: MutableState<Boolean>,
    private val menuOnClick: MutableState<Boolean>,
    private val menuDirectional: MutableState<Boolean>,
    private val editingSlot: MutableState<Int?>,
    private val menuCenter: MutableState<EditMenuSlot?>,
    private val slots: MutableState<List<EditMenuSlot>>,
    private val editingClick: MutableState<Boolean>,
    private val clickBind: MutableState<EditBinding?>,
) {
    // Emits the rows inside the caller's ColumnScope. The branches go by the constructor's mode
    // and flags, not by modeKey, so picking a new behavior changes the layout only when the caller
    // rebuilds this object with a new mode.
    @Composable
    fun Content(scope: ColumnScope) {
        with(scope) {
                // Behavior is always shown at nav row 0, and the chosen key is written to modeKey.
                LabeledDropdown("Behavior", modeOptions, modeKey.value, nav, rowIdx = 0) { modeKey.value = it }
                if (showSens) {
                    Spacer(Modifier.height(8.dp))
                    // Sensitivity is a percentage held between 25 and 400, at nav row 1.
                    AnalogSlider(
                        "Sensitivity", sens.intValue, 25, 400, "%", nav, rowIdx = 1,
                    ) { sens.intValue = it }
                }
                if (showDead) {
                    Spacer(Modifier.height(8.dp))
                    // Deadzone ranges from 0 to 50 percent.
                    AnalogSlider("Deadzone", dead.intValue, 0, 50, "%", nav, rowIdx = 2) { dead.intValue = it }
                }
                if (showTouchFeel) {
                    Spacer(Modifier.height(8.dp))
                    // Smoothing and the jitter floor appear together only when showTouchFeel is
                    // set.
                    AnalogSlider("Smoothing", smoothingPct.intValue, 0, 100, "%", nav, rowIdx = 2) {
                        smoothingPct.intValue = it
                    }
                    Spacer(Modifier.height(8.dp))
                    AnalogSlider(
                        "Jitter floor (rest deadzone)", jitter.intValue, 0, 100, "", nav,
                        rowIdx = 3,
                    ) { jitter.intValue = it }
                }
                if (mode == AnalogMode.SCROLL_WHEEL) {
                    Spacer(Modifier.height(8.dp))
                    // Scroll step appears only in SCROLL_WHEEL mode and ranges from 1000 to 12000,
                    // with no unit suffix.
                    AnalogSlider("Scroll step", scrollStep.intValue, 1000, 12000, "", nav, rowIdx = 3) {
                        scrollStep.intValue = it
                    }
                }
                if (mode == AnalogMode.JOYSTICK) {
                    Spacer(Modifier.height(8.dp))
                    // Only the keys "LEFT" and "RIGHT" can be written to outStick.
                    LabeledDropdown(
                        "Output stick", listOf("LEFT" to "Left stick", "RIGHT" to "Right stick"),
                        outStick.value, nav, rowIdx = 4,
                    ) { outStick.value = it }
                }
                if (showCurve) {
                    Spacer(Modifier.height(8.dp))
                    // Each label is built from the enum name by lowercasing it and then
                    // uppercasing the first character, so a name like "AB_CD" would show as
                    // "Ab_cd".
                    LabeledDropdown(
                        "Response curve",
                        EditCurve.entries.map { c -> c to c.name.lowercase().replaceFirstChar { it.uppercase() } },
                        curve.value, nav, rowIdx = 5,
                    ) { curve.value = it }
                }
                if (showInvert) {
                    Spacer(Modifier.height(8.dp))
                    AnalogToggle("Invert Y", invertY.value, nav, rowIdx = 6) { invertY.value = it }
                }
                if (mode == AnalogMode.DPAD) {
                    Spacer(Modifier.height(8.dp))
                    // The four directions take nav rows 7 to 10 in the order UP, DOWN, LEFT,
                    // RIGHT. Each binding is read once per composition.
                    listOf(
                        "UP" to dUp.value,
                        "DOWN" to dDown.value,
                        "LEFT" to dLeft.value,
                        "RIGHT" to dRight.value,
                    ).forEachIndexed { i, (label, binding) ->
                        val open = { editingDir.value = label }
                        // Clicking sets editingDir to the direction's label string, such as
                        // "LEFT". The caller is expected to react to that marker.
                        ScNavItem(
                            nav, i + 7, modifier = Modifier.fillMaxWidth(),
                            onClick = open,
                        ) {
                            DirectionalBindingContent(label, binding, open)
                        }
                    }
                }
                if (isMenu) {
                    Spacer(Modifier.height(8.dp))
                    if (isGrid) {
                        // Grid menus get column and row counts, each from 1 to 6, at nav rows 11
                        // and 12.
                        AnalogSlider("Columns", menuCols.intValue, 1, 6, "", nav, rowIdx = 11) {
                            menuCols.intValue = it
                        }
                        AnalogSlider("Rows", menuRows.intValue, 1, 6, "", nav, rowIdx = 12) {
                            menuRows.intValue = it
                        }
                    }
                    // The hold toggle is hidden for BUTTON_PAD.
                    if (mode != AnalogMode.BUTTON_PAD) AnalogToggle(
                        "Hold (else commit on release)", menuHold.value, nav, rowIdx = 13,
                    ) { menuHold.value = it }
                    // The pad-click commit toggle appears only for non-stick surfaces.
                    if (!surface.isStick) AnalogToggle(
                        "Commit on pad click", menuOnClick.value, nav, rowIdx = 14,
                    ) { menuOnClick.value = it }
                    if (mode == AnalogMode.RADIAL) {
                        AnalogToggle(
                            "Directional (8-way movement)", menuDirectional.value, nav, rowIdx = 15,
                        ) { menuDirectional.value = it }
                        // -1 selects the center slot
                        val openCenter = { editingSlot.value = -1 }
                        // The center slot sits at nav row 16, between the menu toggles and the
                        // slot list.
                        ScNavItem(
                            nav, 16, modifier = Modifier.fillMaxWidth(),
                            onClick = openCenter,
                        ) {
                            CenterSlotContent(openCenter, menuCenter)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // For BUTTON_PAD the list is labelled as cells in row-major order, otherwise
                    // as slots.
                    Text(
                        if (mode == AnalogMode.BUTTON_PAD) "Cells (row-major)" else "Slots",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Slot i sits on nav row 20 + i. Its edit item is column 0 and its remove
                    // button is column 1, so the third slot (i = 2) uses row 22.
                    slots.value.forEachIndexed { i, s ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Prints the 1-based slot number, for example "3." for i = 2.
                            Text(
                                "${i + 1}.", Modifier.width(24.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Sets editingSlot to the slot's index. This is distinct from the -1
                            // used for the center slot.
                            val editSlot = { editingSlot.value = i }
                            // Copies the list, removes index i and assigns a new list, so the
                            // MutableState sees a changed value. The index is the one captured
                            // when the row was composed.
                            val removeSlot = {
                                val l = slots.value.toMutableList(); l.removeAt(i); slots.value = l
                            }
                            ScNavItem(
                                nav, i + 20, modifier = Modifier.weight(1f),
                                onClick = editSlot,
                            ) {
                                SlotContent(editSlot, s)
                            }
                            // Uses the same nav row as the edit item, with column 1, so horizontal
                            // movement reaches the remove button.
                            ScNavItem(
                                nav, i + 20, 1,
                                onClick = removeSlot,
                            ) {
                                RemoveSlotContent(removeSlot)
                            }
                        }
                    }
                    // Appends a default EditMenuSlot by building a new list with plus, rather than
                    // mutating the current one.
                    val addSlot = { slots.value = slots.value + EditMenuSlot() }
                    // The add button uses nav row 999, which places it after all the slot rows.
                    ScNavItem(
                        nav, 999, modifier = Modifier.fillMaxWidth(),
                        onClick = addSlot,
                    ) {
                        AddSlotContent(addSlot, mode)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The header names the stick click or the pad click, depending on surface.isStick.
                Text(
                    if (surface.isStick) "Stick click" else "Pad click",
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                    letterSpacing = MaterialTheme.typography.labelMedium.letterSpacing * 1.5f,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Sets editingClick to true so the caller can open the click-binding editor.
                val openClick = { editingClick.value = true }
                // The click binding is shown in every mode at nav row 1000, the highest index in
                // this column.
                ScNavItem(
                    nav, 1000, modifier = Modifier.fillMaxWidth(),
                    onClick = openClick,
                ) { ClickBindContent(openClick, clickBind) }
        }
    }
}
