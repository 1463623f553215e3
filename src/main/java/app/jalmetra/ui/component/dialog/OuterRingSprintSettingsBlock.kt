/*
 * Groups the outer-ring sprint controls of a shooter-mode configuration: a slider for the ring
 * threshold, a switch for press mode and a picker for the sprint binding. All three read from and
 * write to one shared MutableState. Each control replaces the configuration with a copy that
 * changes only its own field, so an edit in one control keeps the values set in the others.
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
import java.util.Locale

@Composable
internal fun ColumnScope.OuterRingSprintSettingsBlock(
    locale: Locale?,
    configState: MutableState<ShooterModeConfig>,
) {
    SettingsSliderBlock(
        label = stringResource(R.string.outer_ring_sprint_threshold),
        subtitle = stringResource(R.string.outer_ring_sprint_threshold_subtitle),
        value = configState.value.outerRingSprintThreshold,
        valueRange = 0.5f..1.0f,
        valueText = percentText(configState.value.outerRingSprintThreshold, locale!!),
        onValueChange = { configState.value = configState.value.copy(outerRingSprintThreshold = it) },
        useAltColors = true,
    )

    SettingsSwitch(
        colors = settingsTileColorsAlt(),
        title = { Text(text = stringResource(R.string.outer_ring_sprint_press_mode)) },
        subtitle = { Text(text = stringResource(R.string.outer_ring_sprint_press_mode_subtitle)) },
        state = configState.value.outerRingSprintPressMode,
        onCheckedChange = { configState.value = configState.value.copy(outerRingSprintPressMode = it) },
    )

    BindingActionPicker(
        title = stringResource(R.string.sprint_binding),
        value = configState.value.sprintBinding,
        showReleaseIndependently = true,
        includeCombinations = true,
        allowedModifiers = ShooterModeConfig.SPRINT_BINDINGS.toSet(),
        onActionSelected = { configState.value = configState.value.copy(sprintBinding = it) },
    )
}
