/*
 * Shows a switch in the alternate tile colors that is bound to the win32RelativeMouseInput flag of
 * a shooter mode config held in shared mutable state.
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
private fun ColumnScope.Win32MouseInputSwitch(config: MutableState<ShooterModeConfig>) {
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = "Raw Win32 Mouse Input") },
        subtitle = { Text(text = "Enable raw Win32_WM_Input Packets") },
        state = config.value.win32RelativeMouseInput,
        onCheckedChange = {
            config.value = config.value.copy(win32RelativeMouseInput = it)
        },
    )
}
