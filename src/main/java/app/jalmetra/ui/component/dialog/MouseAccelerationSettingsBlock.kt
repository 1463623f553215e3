/*
 * Adds two sliders to a column that tune the mouse acceleration of a shooter-mode configuration:
 * its strength and the largest multiplier it may reach. Each slider reads its value from the
 * shared state. On change, it stores a copy of the whole configuration with only that one field
 * replaced.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import java.util.Locale

@Composable
internal fun ColumnScope.MouseAccelerationSettingsBlock(
    locale: Locale?,
    configState: MutableState<ShooterModeConfig>,
) {
    SettingsSliderBlock(
        label = stringResource(R.string.mouse_acceleration_strength),
        subtitle = stringResource(R.string.mouse_acceleration_strength_subtitle),
        value = configState.value.mouseAccelerationStrength,
        valueRange = 0.1f..5.0f,
        valueText = multiplierText(configState.value.mouseAccelerationStrength, locale!!),
        onValueChange = { configState.value = configState.value.copy(mouseAccelerationStrength = it) },
        useAltColors = true,
    )

    SettingsSliderBlock(
        label = stringResource(R.string.mouse_acceleration_max),
        subtitle = stringResource(R.string.mouse_acceleration_max_subtitle),
        value = configState.value.mouseAccelerationMaxMultiplier,
        valueRange = 1.0f..8.0f,
        valueText = multiplierText(configState.value.mouseAccelerationMaxMultiplier, locale!!),
        onValueChange = { configState.value = configState.value.copy(mouseAccelerationMaxMultiplier = it) },
        useAltColors = true,
    )
}
