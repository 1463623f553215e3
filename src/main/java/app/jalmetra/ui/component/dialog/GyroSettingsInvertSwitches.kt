/*
 * Shows the gyro axis-inversion switches inside a caller's column, reading and writing one shared
 * MutableState of GyroSettings.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.GyroSettings
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

/** Invert X switch, plus the invert Y switch while tilt steering is not active. */
@Composable
internal fun ColumnScope.GyroSettingsInvertSwitches(
    config: MutableState<GyroSettings>,
    tiltActive: Boolean,
) {
    // Each change assigns a copy with one field replaced, so the other settings carry over and
    // readers of config see a new value.
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text("Invert X") },
        state = config.value.invertX,
        onCheckedChange = { config.value = config.value.copy(invertX = it) },
    )
    // While tilt is active the Y switch is left out of composition, not disabled, and invertY
    // keeps whatever it held.
    if (!tiltActive) {
        SettingsSwitch(
            colors = settingsTileColorsAlt(),
            title = { Text("Invert Y") },
            state = config.value.invertY,
            onCheckedChange = { config.value = config.value.copy(invertY = it) },
        )
    }
}
