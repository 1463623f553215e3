/*
 * Renders one switch tile bound to the invertLookY flag of a shared shooter-mode configuration.
 * Toggling it writes a new configuration back into the same state holder, so every composable
 * reading that state sees the change.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

@Composable
internal fun ColumnScope.InvertLookYSettingBlock(
    configState: MutableState<ShooterModeConfig>,
) {
    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = stringResource(R.string.invert_look_y)) },
        subtitle = { Text(text = stringResource(R.string.invert_look_y_subtitle)) },
        state = configState.value.invertLookY,
        onCheckedChange = { configState.value = configState.value.copy(invertLookY = it) },
    )
}
