/*
 * Holds deadzone, sensitivity, deadzone mode and direction mode for both sticks as a copy of a
 * ControlsProfile's stick settings. from reads the eight profile fields into it, defaults builds
 * fixed starting values, and applyTo writes all eight back. Edits can therefore be made on this
 * value and committed to a profile in one call.
 */
package app.jalmetra.ui.component.dialog

import com.winlator.inputcontrols.ControlsProfile

private data class PhysicalStickTuningState(
    val left: StickTuningState,
    val right: StickTuningState,
) {
    /**
     * Overwrites all eight stick fields of the profile. The profile's DigitalMode fields receive
     * directionMode, because the two types name that setting differently.
     */
    fun applyTo(profile: ControlsProfile) {
        profile.leftStickDeadzone = left.deadzone
        profile.leftStickSensitivity = left.sensitivity
        profile.leftStickDeadzoneMode = left.deadzoneMode
        profile.leftStickDigitalMode = left.directionMode
        profile.rightStickDeadzone = right.deadzone
        profile.rightStickSensitivity = right.sensitivity
        profile.rightStickDeadzoneMode = right.deadzoneMode
        profile.rightStickDigitalMode = right.directionMode
    }

    companion object {
        /**
         * Reverses applyTo: each DigitalMode field becomes directionMode.
         */
        fun from(profile: ControlsProfile): PhysicalStickTuningState = PhysicalStickTuningState(
            left = StickTuningState(
                deadzone = profile.leftStickDeadzone,
                sensitivity = profile.leftStickSensitivity,
                deadzoneMode = profile.leftStickDeadzoneMode,
                directionMode = profile.leftStickDigitalMode,
            ),
            right = StickTuningState(
                deadzone = profile.rightStickDeadzone,
                sensitivity = profile.rightStickSensitivity,
                deadzoneMode = profile.rightStickDeadzoneMode,
                directionMode = profile.rightStickDigitalMode,
            ),
        )

        fun defaults(): PhysicalStickTuningState {
            // One instance serves both sticks, with deadzone 0.15 and sensitivity 1. Both modes
            // come from ControlsProfile's defaults.
            val defaultStickTuning = StickTuningState(
                deadzone = 0.15f,
                sensitivity = 1f,
                deadzoneMode = ControlsProfile.DEFAULT_STICK_DEADZONE_MODE,
                directionMode = ControlsProfile.DEFAULT_STICK_DIGITAL_MODE,
            )
            return PhysicalStickTuningState(
                left = defaultStickTuning,
                right = defaultStickTuning,
            )
        }
    }
}
