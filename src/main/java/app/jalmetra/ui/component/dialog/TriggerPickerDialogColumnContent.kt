package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    LabeledDropdown(
        label = "Behavior",
        options = modeOptions,
        selectedKey = modeKey.value,
        nav = nav,
        navIndex = 0,
        onChange = { modeKey.value = it },
    )
    // The axis dropdown appears only once a behavior mode is chosen. With no mode, only the
    // behavior dropdown and the click row show.
    if (mode != null) {
        Spacer(Modifier.height(8.dp))
        LabeledDropdown(
            label = "Analog axis",
            options = listOf(
                "NONE" to "None",
                "GAMEPAD_L2" to "Left trigger (LT)",
                "GAMEPAD_R2" to "Right trigger (RT)",
            ),
            selectedKey = axis.value,
            nav = nav,
            navIndex = 1,
            onChange = { axis.value = it },
        )
    }

    // STAGED mode: soft/deep-pull thresholds, then one command row per stage.
    // The trigger click row below is shown for every mode.
    if (mode == TriggerEditMode.STAGED) {
        Spacer(Modifier.height(8.dp))
        // The soft pull ranges from 5% to 95%, while the deep pull below may go up to 100%.
        AnalogSlider(
            label = "Soft-pull threshold",
            value = soft.intValue,
            min = 5,
            max = 95,
            suffix = "%",
            nav = nav,
            navIndex = 2,
            onChange = { soft.intValue = it },
        )
        Spacer(Modifier.height(8.dp))
        AnalogSlider(
            label = "Deep-pull threshold",
            value = full.intValue,
            min = 5,
            max = 100,
            suffix = "%",
            nav = nav,
            navIndex = 3,
            onChange = { full.intValue = it },
        )
        Spacer(Modifier.height(8.dp))
        // Both stage rows set the same pickingStage state, so the "SOFT" and "FULL" keys must
        // match whatever reads pickingStage. The lambda is remembered so each row and its content
        // get the same instance on every recomposition.
        val openSoft = remember { { pickingStage.value = "SOFT" } }
        val openFull = remember { { pickingStage.value = "FULL" } }
        // Nav indices are fixed per row rather than counted, so hidden rows leave gaps (1–5). Each
        // index must stay unique and follow the on-screen order.
        ScNavItem(
            nav = nav,
            index = 4,
            modifier = Modifier.fillMaxWidth(),
            onClick = openSoft,
        ) {
            TriggerPickerDialogSoftCommand(openSoft, softCmd.value)
        }
        ScNavItem(
            nav = nav,
            index = 5,
            modifier = Modifier.fillMaxWidth(),
            onClick = openFull,
        ) {
            TriggerPickerDialogFullCommand(openFull, fullCmd.value)
        }
    }
    Spacer(Modifier.height(8.dp))
    ScSectionHeader("Full pull (trigger click)")
    // This row is outside the STAGED block, so it is always shown, whatever the mode.
    val openClick = remember { { editingClick.value = true } }
    ScNavItem(
        nav = nav,
        index = 6,
        modifier = Modifier.fillMaxWidth(),
        onClick = openClick,
    ) {
        TriggerPickerDialogClickBinding(openClick, clickBind.value)
    }
}
