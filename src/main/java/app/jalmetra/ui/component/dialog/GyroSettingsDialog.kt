/*
 * The gyro settings as a full-screen dialog. It holds an editable copy of the settings in state,
 * and the check action hands the normalized copy to onSave. Flags derived from that copy and from
 * the caller's tiltAvailable and controlAssigned are passed to the content. The small composables
 * below are the pieces that content builds with: section headers, dropdown blocks, cards, and the
 * tilt, assign and on/off sections. Each section edits the same MutableState by replacing it with
 * a copy.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

/**
 * The gyro settings, full screen: edits a copy of [settings] and hands it to [onSave].
 * [tiltAvailable]: the device reports gravity, which tilt steering and the orientation-based
 * conversion styles read. The activation modes other than always on follow a control: without one
 * ([controlAssigned]), [onAssignControl] gets the settings and places one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GyroSettingsDialog(
    visible: Boolean,
    settings: GyroSettings,
    tiltAvailable: Boolean,
    controlAssigned: Boolean,
    onDismiss: () -> Unit,
    onSave: (GyroSettings) -> Unit,
    onAssignControl: (GyroSettings) -> Unit,
) {
    if (!visible) return
    // Keyed on settings, so a new settings object from the caller discards unsaved edits.
    val state = remember(settings) { mutableStateOf(settings) }
    // Without the platform default width the dialog can span the full screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(stringResource(R.string.gyro_title)) },
                    navigationIcon = { NavigationIcon(onDismiss)() },
                    actions = {
                        RingIconButton(onClick = { onSave(state.value.normalized()) }) {
                            Icon(Icons.Default.Check, contentDescription = stringResource(R.string.save))
                        }
                    },
                )
            },
        ) { padding ->
            val stickOutput = state.value.target != 3
            // stickOutput is false only when target is 3. A control is needed when activationMode
            // is non-zero and none is assigned. Tilt is active only when output goes to a stick,
            // tilt steering is on and tilt is available. The maximum deadzone is one below the
            // full-scale angle, e.g. 30 degrees gives 29.
            GyroSettingsDialogContent(
                padding = padding,
                target = state.value.target,
                state = state,
                stickOutput = stickOutput,
                needsGyroControl = state.value.activationMode != 0 && !controlAssigned,
                tiltActive = stickOutput && state.value.tiltSteeringEnabled && tiltAvailable,
                tiltAvailable = tiltAvailable,
                maximumTiltDeadzone = state.value.tiltFullScaleDegrees - 1f,
                onAssignControl = onAssignControl,
            )
        }
    }
}

/**
 * Section title in the theme's primary colour, indented to line up with the tiles below it.
 */
@Composable
internal fun SettingsDialogSectionHeader(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
    )
}

/** A choice among [values], shown as [labels]. */
@Composable
internal fun <T> SettingsDropdownBlock(label: String, helperText: String?, selected: T, values: List<T>, labels: List<String>, onSelect: (T) -> Unit) {
    // values and labels are matched by index, so they must be in the same order. The picked index
    // maps back through values.
    SettingsListDropdown(
        value = values.indexOf(selected),
        items = labels,
        title = { Text(label) },
        subtitle = helperText?.let { { Text(it) } },
        onItemSelected = { onSelect(values[it]) },
        colors = settingsTileColorsAlt(),
    )
}

/** Settings that belong together, on one card. */
@Composable
internal fun GestureBlock(content: @Composable ColumnScope.() -> Unit) {
    // Cards use the surface-variant colour and sit inset by 8dp at the sides.
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    ) { Column(content = content) }
}

@Composable
internal fun ColumnScope.GyroTiltGesture(tiltAvailable: Boolean, state: MutableState<GyroSettings>) =
    GyroSettingsTiltContent(config = state, tiltAvailable = tiltAvailable)

/**
 * GyroNotAssignedContent returns content for a ColumnScope, which is run here in this column.
 */
@Composable
internal fun ColumnScope.GyroAssignGesture(onAssignControl: (GyroSettings) -> Unit, state: MutableState<GyroSettings>) =
    GyroNotAssignedContent(onAssignControl = onAssignControl, configState = state)(this)

/** Whether the gyro aims at all, and which way. */
@Composable
internal fun ColumnScope.GyroStatusGesture(state: MutableState<GyroSettings>, tiltActive: Boolean) {
    // On means mode is non-zero. Turning it on sets mode to the current target and off sets 0, so
    // target 2 turns on as mode 2.
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(stringResource(R.string.gyro_title)) },
        subtitle = { Text(stringResource(R.string.gyro_enabled_subtitle)) },
        state = state.value.mode != 0,
        onCheckedChange = { state.value = state.value.copy(mode = if (it) state.value.target else 0) },
    )
    // The invert switches follow the on/off switch and are told whether tilt is active.
    GyroSettingsInvertSwitches(config = state, tiltActive = tiltActive)
}

/**
 * Styles 1 to 4 get their own labels. Every other value, 0 or out of range, gets the yaw label.
 */
internal fun gyroConversionStyleLabel(style: Int) = when (style) {
    1 -> R.string.gyro_conversion_roll
    2 -> R.string.gyro_conversion_yaw_roll
    3 -> R.string.gyro_conversion_player
    4 -> R.string.gyro_conversion_world
    else -> R.string.gyro_conversion_yaw
}
