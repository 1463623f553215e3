/*
 * Builds the scrollable body of a gyro settings dialog with Jetpack Compose. Every control reads
 * from one MutableState<GyroSettings> and writes back a copy with one or two fields changed, which
 * makes the dialog recompose with the new values. The boolean parameters decide which blocks
 * appear: stickOutput adds the tilt gesture and the anti-deadzone slider, needsGyroControl adds
 * the assignment gesture, and tiltActive swaps the conversion style and sensitivity controls for
 * tilt full-scale and deadzone sliders. Sections are emitted in a fixed order: output, activation,
 * response, then status.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The first dropdown shows the target parameter as its selection, not state.value.target, so what
 * it shows follows the caller's value. onAssignControl is only handed on to the assignment gesture
 * block and is not called here.
 */
@Composable
internal fun GyroSettingsDialogContent(
    padding: PaddingValues,
    target: Int,
    state: MutableState<GyroSettings>,
    stickOutput: Boolean,
    needsGyroControl: Boolean,
    tiltActive: Boolean,
    tiltAvailable: Boolean,
    maximumTiltDeadzone: Float,
    onAssignControl: (GyroSettings) -> Unit,
) {
    // The outer padding sits outside the scroll, while the bottom padding comes after
    // verticalScroll and so scrolls along with the content.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsDialogSectionHeader(stringResource(R.string.gyro_section_output))
        // Values 1, 2 and 3 pair with the labels by position: left stick, right stick, mouse.
        // remember(state) keeps one lambda per state object across recompositions, and the lambda
        // reads state.value when it runs, so it does not see stale settings. For example, with
        // mode 0, picking 3 gives target 3 and mode 0; with mode 2, picking 1 gives target 1 and
        // mode 1.
        SettingsDropdownBlock(
            label = stringResource(R.string.gyro_output),
            helperText = stringResource(R.string.gyro_output_subtitle),
            selected = target,
            values = listOf(1, 2, 3),
            labels = listOf(
                stringResource(R.string.left_stick),
                stringResource(R.string.right_stick),
                stringResource(R.string.mouse),
            ),
            onSelect = remember(state) {
                { nextTarget: Int ->
                    // Mode 0 keeps gyro disabled; otherwise the mode follows the chosen target
                    state.value = state.value.copy(
                        target = nextTarget,
                        mode = if (state.value.mode == 0) 0 else nextTarget,
                    )
                }
            },
        )
        // The helper text follows the current priority: 1 shows the stick/touch help, and any
        // other value, including 0, shows the combined help.
        SettingsDropdownBlock(
            label = stringResource(R.string.gyro_input_priority),
            helperText = stringResource(
                if (state.value.inputPriority == 1) {
                    R.string.gyro_priority_stick_touch_help
                } else {
                    R.string.gyro_priority_combined_help
                },
            ),
            selected = state.value.inputPriority,
            values = listOf(0, 1),
            labels = listOf(
                stringResource(R.string.gyro_priority_combined),
                stringResource(R.string.gyro_priority_stick_touch),
            ),
            onSelect = remember(state) {
                { priority: Int -> state.value = state.value.copy(inputPriority = priority) }
            },
        )
        // The tilt gesture block is offered only when the output is a stick.
        if (stickOutput) {
            GestureBlock {
                GyroTiltGesture(tiltAvailable = tiltAvailable, state = state)
            }
        }

        SettingsDialogSectionHeader(stringResource(R.string.gyro_section_activation))
        // Modes 0 to 3 pair by position with always, hold, toggle and ratchet.
        SettingsDropdownBlock(
            label = stringResource(R.string.gyro_activation),
            helperText = stringResource(R.string.gyro_activation_help),
            selected = state.value.activationMode,
            values = listOf(
                0,
                1,
                2,
                3,
            ),
            labels = listOf(
                stringResource(R.string.gyro_activation_always),
                stringResource(R.string.gyro_activation_hold),
                stringResource(R.string.gyro_activation_toggle),
                stringResource(R.string.gyro_activation_ratchet),
            ),
            onSelect = remember(state) {
                { activationMode: Int -> state.value = state.value.copy(activationMode = activationMode) }
            },
        )
        // The assignment gesture appears only when the caller says a gyro control is needed.
        if (needsGyroControl) {
            GestureBlock {
                GyroAssignGesture(onAssignControl = onAssignControl, state = state)
            }
        }

        SettingsDialogSectionHeader(stringResource(R.string.gyro_section_response))
        // The conversion style choice is hidden while tilt is active, because the tilt sliders
        // replace it.
        if (!tiltActive) {
            val conversionStyles = listOf(
                0,
                1,
                2,
                3,
                4,
            )
            // Styles 3 and 4 rely on device orientation
            val needsOrientation =
                state.value.conversionStyle == 3 ||
                    state.value.conversionStyle == 4
            SettingsDropdownBlock(
                label = stringResource(R.string.gyro_conversion_style),
                helperText = stringResource(
                    when {
                        // When style 3 or 4 is selected but tiltAvailable is false, the helper
                        // shows the unavailable text, and the selection itself stays stored. Style
                        // 0, and any value outside 1 to 4, falls through to the yaw help.
                        needsOrientation && !tiltAvailable ->
                            R.string.gyro_conversion_unavailable
                        else -> when (state.value.conversionStyle) {
                            1 -> R.string.gyro_conversion_roll_help
                            2 -> R.string.gyro_conversion_yaw_roll_help
                            3 -> R.string.gyro_conversion_player_help
                            4 -> R.string.gyro_conversion_world_help
                            else -> R.string.gyro_conversion_yaw_help
                        }
                    },
                ),
                selected = state.value.conversionStyle,
                values = conversionStyles,
                labels = conversionStyles.map { stringResource(gyroConversionStyleLabel(it)) },
                onSelect = remember(state) {
                    { conversionStyle: Int -> state.value = state.value.copy(conversionStyle = conversionStyle) }
                },
            )
        }
        if (tiltActive) {
            // A range of 10 to 60 with 49 steps gives 51 positions, 1 degree apart. Moving this
            // slider also caps the deadzone at fullScale minus 1 and never raises it. For example,
            // a deadzone of 25 with the full scale dragged to 20 becomes 19.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_tilt_full_scale),
                subtitle = stringResource(R.string.gyro_tilt_full_scale_subtitle),
                value = state.value.tiltFullScaleDegrees,
                valueRange = 10f..60f,
                displayValue = stringResource(R.string.gyro_degrees_value, state.value.tiltFullScaleDegrees.roundToInt()),
                onValueChange = remember(state) {
                    { fullScale: Float ->
                        state.value = state.value.copy(
                            tiltFullScaleDegrees = fullScale,
                            tiltDeadzoneDegrees = min(
                                state.value.tiltDeadzoneDegrees,
                                fullScale - 1f,
                            ),
                        )
                    }
                },
                steps = 49,
            )
            // steps is round(maximumTiltDeadzone) - 1, so a whole maximum gives whole-degree
            // positions: a maximum of 20 gives 19 steps and 21 positions. The range itself depends
            // only on maximumTiltDeadzone. The cap against the full scale is applied only in the
            // full-scale callback above.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_tilt_deadzone),
                subtitle = stringResource(R.string.gyro_tilt_deadzone_subtitle),
                value = state.value.tiltDeadzoneDegrees,
                valueRange = 0f..maximumTiltDeadzone,
                displayValue = stringResource(R.string.gyro_degrees_value, state.value.tiltDeadzoneDegrees.roundToInt()),
                onValueChange = remember(state) {
                    { deadzone: Float -> state.value = state.value.copy(tiltDeadzoneDegrees = deadzone) }
                },
                steps = maximumTiltDeadzone.roundToInt() - 1,
            )
        } else {
            // A range of 0.1 to 4 with 77 steps gives 79 positions, each 0.05 apart. The value is
            // shown as a rounded percent, so 1.25 displays as 125.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_sensitivity),
                subtitle = stringResource(R.string.gyro_sensitivity_subtitle),
                value = state.value.sensitivity,
                valueRange = 0.1f..4f,
                displayValue = stringResource(R.string.gyro_percent_value, (state.value.sensitivity * 100f).roundToInt()),
                onValueChange = remember(state) {
                    { sensitivity: Float -> state.value = state.value.copy(sensitivity = sensitivity) }
                },
                steps = 77,
            )
            // A range of 0.1 to 2 with 37 steps gives 39 positions, each 0.05 apart. It is shown
            // as a percent the same way as sensitivity.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_vertical_scale),
                subtitle = stringResource(R.string.gyro_vertical_scale_subtitle),
                value = state.value.verticalScale,
                valueRange = 0.1f..2f,
                displayValue = stringResource(R.string.gyro_percent_value, (state.value.verticalScale * 100f).roundToInt()),
                onValueChange = remember(state) {
                    { verticalScale: Float -> state.value = state.value.copy(verticalScale = verticalScale) }
                },
                steps = 37,
            )
            // A range of 0 to 10 with 19 steps gives 21 positions, each 0.5 apart. Unlike the
            // other sliders, the value goes to its format string as an unrounded Float, so
            // fractions such as 2.5 reach the text.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_steadying),
                subtitle = stringResource(R.string.gyro_steadying_subtitle),
                value = state.value.steadyingDegreesPerSecond,
                valueRange = 0f..10f,
                displayValue = stringResource(
                    R.string.gyro_degrees_per_second_value,
                    state.value.steadyingDegreesPerSecond,
                ),
                onValueChange = remember(state) {
                    { steadying: Float -> state.value = state.value.copy(steadyingDegreesPerSecond = steadying) }
                },
                steps = 19,
            )
        }
        // Smoothing is shown whether or not tilt is active. A range of 0 to 200 with 19 steps
        // gives 21 positions, 10 ms apart.
        SettingsSliderBlock(
            title = stringResource(R.string.gyro_smoothing),
            subtitle = stringResource(R.string.gyro_smoothing_subtitle),
            value = state.value.smoothingMilliseconds,
            valueRange = 0f..200f,
            displayValue = stringResource(
                R.string.gyro_milliseconds_value,
                state.value.smoothingMilliseconds.roundToInt(),
            ),
            onValueChange = remember(state) {
                { milliseconds: Float -> state.value = state.value.copy(smoothingMilliseconds = milliseconds) }
            },
            steps = 19,
        )
        if (stickOutput) {
            // A range of 0 to 0.5 with 9 steps gives 11 positions, so the display runs from 0 to
            // 50 percent in steps of 5.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_stick_anti_deadzone),
                subtitle = stringResource(R.string.gyro_stick_anti_deadzone_subtitle),
                value = state.value.stickAntiDeadzone,
                valueRange = 0f..0.5f,
                displayValue = stringResource(
                    R.string.gyro_percent_value,
                    (state.value.stickAntiDeadzone * 100f).roundToInt(),
                ),
                onValueChange = remember(state) {
                    { antiDeadzone: Float -> state.value = state.value.copy(stickAntiDeadzone = antiDeadzone) }
                },
                steps = 9,
            )
        }

        // The status gesture is always shown, and it receives tiltActive so it knows which mode is
        // in use.
        GestureBlock {
            GyroStatusGesture(state = state, tiltActive = tiltActive)
        }

        // Adds 16 dp inside the scrolling column, on top of the bottom padding, so the last block
        // can scroll clear of the edge.
        Spacer(Modifier.height(16.dp))
    }
}
