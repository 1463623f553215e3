/*
 * Shows a switch in the alternate tile colors that turns the runtime toggle setting of a shared
 * shooter mode config on or off. Its checked state is read from that config on each composition.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

@Composable
private fun ColumnScope.RuntimeToggleSwitch(config: MutableState<ShooterModeConfig>) {
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = "Runtime On/Off Toggle (Ctrl+Shift+M)") },
        subtitle = { Text(text = "Enable Ctrl+Shift+M to toggle mouse capture mode") },
        state = config.value.showRuntimeToggle,
        onCheckedChange = {
            config.value = config.value.copy(showRuntimeToggle = it)
        },
    )
}
