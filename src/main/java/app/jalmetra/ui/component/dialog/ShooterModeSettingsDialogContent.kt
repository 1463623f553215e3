/*
 * Builds the scrollable body of a settings dialog that edits one ShooterModeConfig held in a
 * MutableState. Every control reads its current value from configState.value and, on change,
 * writes back a new copy with only its own field replaced. Compose then recomposes the body, so
 * any section whose visibility depends on lookType or movementType appears or disappears right
 * away. The locale goes to the helpers that format each slider's displayed value. The default
 * joystick opacity feeds only the slider that shows resolvedJoystickOpacity. The caller supplies
 * the padding when it invokes the instance.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import java.util.Locale

/**
 * Keeps the dialog's inputs for the life of the instance. The config lives in the caller's
 * MutableState, so every write made here is seen by whoever created that state. This class does
 * not store or persist anything itself.
 */
class ShooterModeSettingsDialogContent(
    private val configState: MutableState<ShooterModeConfig>,
    private val locale: Locale,
    private val defaultJoystickOpacity: Float,
) {
    /**
     * Declared as operator invoke so that an instance can be called like a composable function,
     * for example content(padding). Because it reads state and string resources, it must run
     * inside a composition.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer column applies the caller's padding first, then fills the remaining area, then
        // reserves 16dp at the bottom. Modifier order matters here: putting fillMaxSize before the
        // caller's padding would change which area gets filled.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this inner column scrolls. The scroll state is remembered, so the position
            // survives the recomposition that every slider drag or toggle triggers.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Some option groups only apply to the selected look and movement types
                val showMouseLookOptions = configState.value.lookType == "mouse"
                // These are exact string comparisons, so a lookType other than these two literals
                // hides both look sections. lookType holds a single value, so the mouse-look and
                // right-stick sections are never composed together. For example, "mouse" makes the
                // first flag true and this one false.
                val showRightStickOptions = configState.value.lookType == "gamepad_right_stick"
                // This flag is independent of lookType, so the analog movement sliders can appear
                // alongside either look section or alongside neither.
                val showAnalogMovementOptions =
                    configState.value.movementType == "gamepad_left_stick"

                // The two dropdowns in this section drive the visibility flags above. Picking a
                // new type changes which of the later sections are composed on the next pass.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_input))
                // Each dropdown receives its allowed values from a ShooterModeConfig list and its
                // labels from a label helper. The chosen entry is written as the raw value, and
                // that raw value is what the flags compare against.
                ShooterDropdownBlock(
                    title = stringResource(R.string.movement_type),
                    subtitle = stringResource(R.string.movement_type_subtitle),
                    selectedValue = configState.value.movementType,
                    values = ShooterModeConfig.MOVEMENT_TYPES,
                    displayText = movementTypeLabels(),
                    onValueChange = { configState.value = configState.value.copy(movementType = it) },
                )
                // Switching from "mouse" to "gamepad_right_stick" here writes a new copy. On
                // recomposition showMouseLookOptions becomes false and showRightStickOptions
                // becomes true. The mouse-look fields keep their stored values because copy
                // changes only lookType.
                ShooterDropdownBlock(
                    title = stringResource(R.string.look_type),
                    subtitle = stringResource(R.string.look_type_subtitle),
                    selectedValue = configState.value.lookType,
                    values = ShooterModeConfig.LOOK_TYPES,
                    displayText = lookTypeLabels(),
                    onValueChange = { configState.value = configState.value.copy(lookType = it) },
                )

                // Runtime settings apply whatever movement or look type is selected, so nothing in
                // this section checks the flags.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_runtime))
                // Every onValueChange in this file reads configState.value when the callback runs
                // rather than a snapshot captured at composition. Two quick edits to different
                // fields therefore each build on the latest config and do not undo each other.
                // This slider limits movementZoneSplit to 0.10..0.90 and shows it through
                // percentText.
                SettingsSliderBlock(
                    title = stringResource(R.string.shooter_movement_zone_width),
                    subtitle = stringResource(R.string.shooter_movement_zone_width_subtitle),
                    value = configState.value.movementZoneSplit,
                    valueRange = 0.10f..0.90f,
                    displayValue = configState.value.movementZoneSplit.percentText(locale),
                    onValueChange = { configState.value = configState.value.copy(movementZoneSplit = it) },
                )
                // GestureBlock wraps the virtual mouse button toggle together with the controls
                // passed as its trailing content.
                GestureBlock {
                    // The toggle writes only virtualMouseButtonsEnabled. The four related controls
                    // sit in the trailing content and keep their own stored values whatever the
                    // toggle state.
                    GestureRow(
                        title = stringResource(R.string.virtual_mouse_buttons),
                        subtitle = stringResource(R.string.virtual_mouse_buttons_subtitle),
                        enabled = configState.value.virtualMouseButtonsEnabled,
                        onEnabledChange = {
                            configState.value = configState.value.copy(virtualMouseButtonsEnabled = it)
                        },
                    ) {
                        // The column stacks the dropdown and the three sliders vertically inside
                        // the single trailing content lambda.
                        Column {
                            // The position choices come from MOUSE_BUTTON_POSITIONS, and the
                            // selection is written into virtualMouseButtonPosition.
                            ShooterDropdownBlock(
                                title = stringResource(R.string.virtual_mouse_button_position),
                                subtitle = stringResource(R.string.virtual_mouse_button_position_subtitle),
                                selectedValue = configState.value.virtualMouseButtonPosition,
                                values = ShooterModeConfig.MOUSE_BUTTON_POSITIONS,
                                displayText = mouseButtonPositionLabels(),
                                onValueChange = { configState.value = configState.value.copy(virtualMouseButtonPosition = it) },
                            )
                            // Size is a multiplier between 0.5 and 2.5 and is shown through
                            // multiplierText.
                            SettingsSliderBlock(
                                title = stringResource(R.string.virtual_mouse_buttons_size),
                                subtitle = stringResource(R.string.virtual_mouse_buttons_size_subtitle),
                                value = configState.value.virtualMouseButtonsSize,
                                valueRange = 0.5f..2.5f,
                                displayValue = configState.value.virtualMouseButtonsSize.multiplierText(locale),
                                onValueChange = { configState.value = configState.value.copy(virtualMouseButtonsSize = it) },
                            )
                            // Opacity runs from 0.1 to 1 and is shown as a percentage, so the
                            // slider cannot take the buttons below 0.1.
                            SettingsSliderBlock(
                                title = stringResource(R.string.virtual_mouse_buttons_opacity),
                                subtitle = stringResource(R.string.virtual_mouse_buttons_opacity_subtitle),
                                value = configState.value.virtualMouseButtonsOpacity,
                                valueRange = 0.1f..1f,
                                displayValue = configState.value.virtualMouseButtonsOpacity.percentText(locale),
                                onValueChange = { configState.value = configState.value.copy(virtualMouseButtonsOpacity = it) },
                            )
                            // Scroll sensitivity is a multiplier between 0.25 and 4.
                            SettingsSliderBlock(
                                title = stringResource(R.string.virtual_mouse_scroll_sensitivity),
                                subtitle = stringResource(R.string.virtual_mouse_scroll_sensitivity_subtitle),
                                value = configState.value.virtualMouseScrollSensitivity,
                                valueRange = 0.25f..4f,
                                displayValue = configState.value.virtualMouseScrollSensitivity.multiplierText(locale),
                                onValueChange = { configState.value = configState.value.copy(virtualMouseScrollSensitivity = it) },
                            )
                        }
                    }
                }
                // Unlike the toggles above, this row is not wrapped in GestureBlock. Its trailing
                // content is a single slider, so it needs no column.
                GestureRow(
                    title = stringResource(R.string.button_drag_look),
                    subtitle = stringResource(R.string.button_drag_look_subtitle),
                    enabled = configState.value.buttonLookThroughEnabled,
                    onEnabledChange = {
                        configState.value = configState.value.copy(buttonLookThroughEnabled = it)
                    },
                ) {
                    // At 0.05, this slider's lower bound is the lowest of any sensitivity slider
                    // in the dialog. Its upper bound is 4.
                    SettingsSliderBlock(
                        title = stringResource(R.string.button_drag_look_sensitivity),
                        subtitle = stringResource(R.string.button_drag_look_sensitivity_subtitle),
                        value = configState.value.buttonLookThroughSensitivity,
                        valueRange = 0.05f..4f,
                        displayValue = configState.value.buttonLookThroughSensitivity.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(buttonLookThroughSensitivity = it) },
                    )
                }

                // These controls exist in the composition only while lookType is exactly "mouse".
                // When the flag is false, none of them are composed.
                if (showMouseLookOptions) {
                    // The header sits inside the condition, so it disappears together with its
                    // section.
                    SettingsDialogSectionHeader(stringResource(R.string.shooter_section_mouse_look))
                    // This GestureBlock holds a toggle with no trailing content, which only flips
                    // motionEnabled.
                    GestureBlock {
                        GestureRow(
                            title = stringResource(R.string.motion_look),
                            subtitle = stringResource(R.string.motion_look_subtitle),
                            enabled = configState.value.motionEnabled,
                            onEnabledChange = {
                                configState.value = configState.value.copy(motionEnabled = it)
                            },
                        )
                    }
                    // The X and Y look sensitivities are separate fields with the same 0.1..10
                    // multiplier range, so each axis can be tuned on its own.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_sensitivity_x),
                        subtitle = stringResource(R.string.look_sensitivity_x_subtitle),
                        value = configState.value.lookSensitivityX,
                        valueRange = 0.1f..10f,
                        displayValue = configState.value.lookSensitivityX.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookSensitivityX = it) },
                    )
                    // Identical to the X slider except that it reads and writes lookSensitivityY.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_sensitivity_y),
                        subtitle = stringResource(R.string.look_sensitivity_y_subtitle),
                        value = configState.value.lookSensitivityY,
                        valueRange = 0.1f..10f,
                        displayValue = configState.value.lookSensitivityY.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookSensitivityY = it) },
                    )
                    // The inversion toggle is wrapped in GestureBlock and writes only invertLookY.
                    GestureBlock {
                        // This is a toggle only, with no trailing content.
                        GestureRow(
                            title = stringResource(R.string.invert_look_y),
                            subtitle = stringResource(R.string.invert_look_y_subtitle),
                            enabled = configState.value.invertLookY,
                            onEnabledChange = {
                                configState.value = configState.value.copy(invertLookY = it)
                            },
                        )
                    }
                    // Smoothing is capped at 0.95, so the slider can never set it to 1. It is
                    // shown as a percentage.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_smoothing),
                        subtitle = stringResource(R.string.look_smoothing_subtitle),
                        value = configState.value.lookSmoothing,
                        valueRange = 0f..0.95f,
                        displayValue = configState.value.lookSmoothing.percentText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookSmoothing = it) },
                    )
                    // The deadzone runs from 0 to 8 and is formatted by pixelText rather than as a
                    // percentage or multiplier.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_deadzone),
                        subtitle = stringResource(R.string.look_deadzone_subtitle),
                        value = configState.value.lookDeadzone,
                        valueRange = 0f..8f,
                        displayValue = configState.value.lookDeadzone.pixelText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookDeadzone = it) },
                    )
                    // The acceleration toggle writes mouseAccelerationEnabled. The scale and gamma
                    // sliders in its trailing content keep their own values either way.
                    GestureRow(
                        title = stringResource(R.string.mouse_look_acceleration),
                        subtitle = stringResource(R.string.mouse_look_acceleration_subtitle),
                        enabled = configState.value.mouseAccelerationEnabled,
                        onEnabledChange = {
                            configState.value = configState.value.copy(mouseAccelerationEnabled = it)
                        },
                    ) {
                        // The column stacks the two acceleration sliders within the one trailing
                        // content lambda.
                        Column {
                            // The upper bound comes from a ShooterModeConfig constant rather than
                            // a literal, and the value is shown as a percentage.
                            SettingsSliderBlock(
                                title = stringResource(R.string.mouse_look_acceleration_scale),
                                subtitle = stringResource(R.string.mouse_look_acceleration_scale_subtitle),
                                value = configState.value.mouseAccelerationScale,
                                valueRange = 0f..ShooterModeConfig.MAX_MOUSE_LOOK_ACCELERATION_SCALE,
                                displayValue = configState.value.mouseAccelerationScale.percentText(locale),
                                onValueChange = { configState.value = configState.value.copy(mouseAccelerationScale = it) },
                            )
                            // Both ends of the gamma range come from ShooterModeConfig constants,
                            // and the value is shown as a multiplier.
                            SettingsSliderBlock(
                                title = stringResource(R.string.mouse_look_acceleration_gamma),
                                subtitle = stringResource(R.string.mouse_look_acceleration_gamma_subtitle),
                                value = configState.value.mouseAccelerationGamma,
                                valueRange = ShooterModeConfig.MIN_MOUSE_LOOK_ACCELERATION_GAMMA..ShooterModeConfig.MAX_MOUSE_LOOK_ACCELERATION_GAMMA,
                                displayValue = configState.value.mouseAccelerationGamma.multiplierText(locale),
                                onValueChange = { configState.value = configState.value.copy(mouseAccelerationGamma = it) },
                            )
                        }
                    }
                }

                // The joystick section is composed for every look and movement type.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_joysticks))
                // The slider shows resolvedJoystickOpacity(defaultJoystickOpacity), computed twice
                // with the same argument for the position and the text. A drag writes the raw
                // slider value straight into joystickOpacity, so after any change the stored field
                // holds a value within 0.01..1.
                SettingsSliderBlock(
                    title = stringResource(R.string.joystick_opacity),
                    subtitle = stringResource(R.string.joystick_opacity_subtitle),
                    value = configState.value.resolvedJoystickOpacity(defaultJoystickOpacity),
                    valueRange = 0.01f..1f,
                    displayValue = configState.value.resolvedJoystickOpacity(defaultJoystickOpacity).percentText(locale),
                    onValueChange = { configState.value = configState.value.copy(joystickOpacity = it) },
                )

                // The movement joystick header and the size and behavior controls are always
                // composed. Only the analog sliders below depend on the movement type.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_movement_joystick))
                // The size is a multiplier between 0.5 and 3, the same range the look joystick
                // uses.
                SettingsSliderBlock(
                    title = stringResource(R.string.movement_joystick_size),
                    subtitle = stringResource(R.string.movement_joystick_size_subtitle),
                    value = configState.value.movementJoystickSize,
                    valueRange = 0.5f..3f,
                    displayValue = configState.value.movementJoystickSize.multiplierText(locale),
                    onValueChange = { configState.value = configState.value.copy(movementJoystickSize = it) },
                )
                // This dropdown shares JOYSTICK_BEHAVIORS and joystickBehaviorLabels with the look
                // joystick dropdown, but writes only movementJoystickBehavior.
                ShooterDropdownBlock(
                    title = stringResource(R.string.movement_joystick_behavior),
                    subtitle = stringResource(R.string.movement_joystick_behavior_subtitle),
                    selectedValue = configState.value.movementJoystickBehavior,
                    values = ShooterModeConfig.JOYSTICK_BEHAVIORS,
                    displayText = joystickBehaviorLabels(),
                    onValueChange = {
                        configState.value = configState.value.copy(movementJoystickBehavior = it)
                    },
                )
                // These sliders are composed only when movementType is exactly
                // "gamepad_left_stick". Their stored values remain in the config while they are
                // hidden.
                if (showAnalogMovementOptions) {
                    // The deadzone runs from 0 to 0.75 of the stick range and is shown as a
                    // percentage, matching the look joystick deadzone.
                    SettingsSliderBlock(
                        title = stringResource(R.string.movement_joystick_deadzone),
                        subtitle = stringResource(R.string.movement_joystick_deadzone_subtitle),
                        value = configState.value.movementJoystickDeadzone,
                        valueRange = 0f..0.75f,
                        displayValue = configState.value.movementJoystickDeadzone.percentText(locale),
                        onValueChange = { configState.value = configState.value.copy(movementJoystickDeadzone = it) },
                    )
                    // Movement stick sensitivity is a multiplier between 0.1 and 5.
                    SettingsSliderBlock(
                        title = stringResource(R.string.movement_stick_sensitivity),
                        subtitle = stringResource(R.string.movement_stick_sensitivity_subtitle),
                        value = configState.value.movementStickSensitivity,
                        valueRange = 0.1f..5f,
                        displayValue = configState.value.movementStickSensitivity.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(movementStickSensitivity = it) },
                    )
                }

                // The whole right joystick section, header included, is composed only when
                // lookType is exactly "gamepad_right_stick".
                if (showRightStickOptions) {
                    SettingsDialogSectionHeader(stringResource(R.string.shooter_section_right_joystick))
                    // The look joystick size uses the same 0.5..3 range as the movement joystick
                    // but writes lookJoystickSize.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_joystick_size),
                        subtitle = stringResource(R.string.look_joystick_size_subtitle),
                        value = configState.value.lookJoystickSize,
                        valueRange = 0.5f..3f,
                        displayValue = configState.value.lookJoystickSize.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookJoystickSize = it) },
                    )
                    // It uses the same behavior list and labels as the movement dropdown, so both
                    // joysticks offer identical choices.
                    ShooterDropdownBlock(
                        title = stringResource(R.string.look_joystick_behavior),
                        subtitle = stringResource(R.string.look_joystick_behavior_subtitle),
                        selectedValue = configState.value.lookJoystickBehavior,
                        values = ShooterModeConfig.JOYSTICK_BEHAVIORS,
                        displayText = joystickBehaviorLabels(),
                        onValueChange = {
                            configState.value = configState.value.copy(lookJoystickBehavior = it)
                        },
                    )
                    // The look deadzone mirrors the movement deadzone range of 0..0.75.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_joystick_deadzone),
                        subtitle = stringResource(R.string.look_joystick_deadzone_subtitle),
                        value = configState.value.lookJoystickDeadzone,
                        valueRange = 0f..0.75f,
                        displayValue = configState.value.lookJoystickDeadzone.percentText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookJoystickDeadzone = it) },
                    )
                    // Look stick sensitivity is a multiplier between 0.1 and 5.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_stick_sensitivity),
                        subtitle = stringResource(R.string.look_stick_sensitivity_subtitle),
                        value = configState.value.lookStickSensitivity,
                        valueRange = 0.1f..5f,
                        displayValue = configState.value.lookStickSensitivity.multiplierText(locale),
                        onValueChange = { configState.value = configState.value.copy(lookStickSensitivity = it) },
                    )
                }

                // The movement section is composed for every type.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_movement))
                // The sprint toggle writes outerRingSprintEnabled, and the threshold slider in its
                // trailing content keeps its value either way.
                GestureRow(
                    title = stringResource(R.string.outer_ring_sprint),
                    subtitle = stringResource(R.string.outer_ring_sprint_subtitle),
                    enabled = configState.value.outerRingSprintEnabled,
                    onEnabledChange = {
                        configState.value = configState.value.copy(outerRingSprintEnabled = it)
                    },
                ) {
                    // The threshold range comes from the MIN_STICK_THRESHOLD and
                    // MAX_STICK_THRESHOLD constants and is shown as a percentage.
                    SettingsSliderBlock(
                        title = stringResource(R.string.outer_ring_sprint_threshold),
                        subtitle = stringResource(R.string.outer_ring_sprint_threshold_subtitle),
                        value = configState.value.outerRingSprintThreshold,
                        valueRange = ShooterModeConfig.MIN_STICK_THRESHOLD..ShooterModeConfig.MAX_STICK_THRESHOLD,
                        displayValue = configState.value.outerRingSprintThreshold.percentText(locale),
                        onValueChange = { configState.value = configState.value.copy(outerRingSprintThreshold = it) },
                    )
                }
                // The spacer sits inside the scrolling column, so it adds 16dp of scrollable room
                // after the last control. This is on top of the outer column's fixed 16dp bottom
                // padding.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
