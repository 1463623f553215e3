/*
 * Fixed curve, limit, rate and smoothing values read by FanTempController; temperatures in °C,
 * outputs in percent.
 */
package app.jalmetra.powercontrol.fan

/**
 * PI controller constants.
 */
object FanTuning {
    const val FLOOR_PERCENT = 20.0
    const val CEILING_PERCENT = 100.0
    const val RAMP_START_TEMP_C = 60.0
    const val TARGET_TEMP_C = 78.0
    const val TARGET_PERCENT = 60.0
    const val OVERRIDE_TEMP_C = 90.0

    const val STEP_PERCENT = 5
    const val SLEW_UP_PERCENT_PER_SECOND = 3.0
    const val SLEW_DOWN_PERCENT_PER_SECOND = 1.5
    /**
     * Fraction of STEP_PERCENT the output must move before the emitted step changes.
     */
    const val STEP_HYSTERESIS_FRACTION = 0.75

    const val TEMP_EMA_ALPHA = 0.25
    const val KI_PERCENT_PER_C_SECOND = 0.25
}
