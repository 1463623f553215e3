/*
 * Turns temperature readings into a fan duty percentage. Each update smooths the reading and
 * forces 100 at the override temperature. Otherwise it adds an integral term to a piecewise-linear
 * feed-forward curve, then clamps, rate-limits and snaps the result to STEP_PERCENT steps. State
 * carries across calls until reset returns it to the floor.
 */
package app.jalmetra.powercontrol.fan

import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure fan-curve controller; no sysfs, Android, or clock dependencies. */
class FanTempController {
    /**
     * Accumulated °C·s of error above target; never negative, and zeroed while the override is
     * engaged.
     */
    var integralCSeconds: Double = 0.0
        private set
    var overrideEngaged: Boolean = false
        private set
    var smoothedTempC: Double? = null
        private set
    var rawPercent: Double = FanTuning.FLOOR_PERCENT
        private set
    var appliedPercent: Double = FanTuning.FLOOR_PERCENT
        private set

    val rawIntegerPercent: Int get() = rawPercent.roundToInt()
    /**
     * Backed by emittedPercent, the quantized value update returns, not by appliedPercent.
     */
    val appliedIntegerPercent: Int get() = emittedPercent

    fun reset() {
        integralCSeconds = 0.0
        rawPercent = FanTuning.FLOOR_PERCENT
        appliedPercent = FanTuning.FLOOR_PERCENT
        overrideEngaged = false
        smoothedTempC = null
        emittedPercent = FanTuning.FLOOR_PERCENT.roundToInt()
    }

    fun update(tempC: Double, dtSeconds: Double): Int {
        val previous = smoothedTempC
        // Exponential average: previous 70 and reading 78 give 70 + 0.25 × 8 = 72; the first
        // reading is taken as is.
        val smoothed = if (previous == null) tempC else previous + FanTuning.TEMP_EMA_ALPHA * (tempC - previous)
        smoothedTempC = smoothed
        if (tempC >= FanTuning.OVERRIDE_TEMP_C || smoothed >= FanTuning.OVERRIDE_TEMP_C) {
            integralCSeconds = 0.0; overrideEngaged = true; rawPercent = 100.0; appliedPercent = 100.0; emittedPercent = 100
            return emittedPercent
        }
        overrideEngaged = false
        val error = smoothed - FanTuning.TARGET_TEMP_C
        val feedForward = feedForward(smoothed)
        val provisional = (integralCSeconds + error * dtSeconds).coerceAtLeast(0.0)
        // Anti-windup: the new integral is kept only if the output stays at or under the ceiling,
        // or if negative error is winding it down.
        if (output(feedForward, provisional) <= FanTuning.CEILING_PERCENT || error < 0.0) integralCSeconds = provisional
        rawPercent = output(feedForward, integralCSeconds).coerceIn(FanTuning.FLOOR_PERCENT, FanTuning.CEILING_PERCENT)
        // Rising output moves at most 3 %/s and falling at 1.5 %/s, so with dt 2 s a jump from 40
        // to 60 applies 46.
        val rate = if (rawPercent >= appliedPercent) FanTuning.SLEW_UP_PERCENT_PER_SECOND else FanTuning.SLEW_DOWN_PERCENT_PER_SECOND
        val step = rate * dtSeconds
        appliedPercent = (appliedPercent + (rawPercent - appliedPercent).coerceIn(-step, step))
            .coerceIn(FanTuning.FLOOR_PERCENT, FanTuning.CEILING_PERCENT)
        emittedPercent = quantize(appliedPercent, emittedPercent)
        return emittedPercent
    }

    /**
     * At 69 °C, halfway from 60 to 78, this gives 20 + 0.5 × 40 = 40 percent.
     */
    private fun feedForward(tempC: Double): Double = when {
        tempC <= FanTuning.RAMP_START_TEMP_C -> FanTuning.FLOOR_PERCENT
        tempC <= FanTuning.TARGET_TEMP_C -> interpolate(tempC, FanTuning.RAMP_START_TEMP_C, FanTuning.TARGET_TEMP_C, FanTuning.FLOOR_PERCENT, FanTuning.TARGET_PERCENT)
        tempC < FanTuning.OVERRIDE_TEMP_C -> interpolate(tempC, FanTuning.TARGET_TEMP_C, FanTuning.OVERRIDE_TEMP_C, FanTuning.TARGET_PERCENT, FanTuning.CEILING_PERCENT)
        else -> FanTuning.CEILING_PERCENT
    }

    private fun interpolate(x: Double, x0: Double, x1: Double, y0: Double, y1: Double) = y0 + (x - x0) / (x1 - x0) * (y1 - y0)

    private fun quantize(value: Double, current: Int): Int {
        // Keeps the current step until the value is 3.75 away: emitted 40 stays for 43.0 but
        // becomes 45 at 44.0.
        if (abs(value - current) < FanTuning.STEP_PERCENT * FanTuning.STEP_HYSTERESIS_FRACTION) return current
        return ((value / FanTuning.STEP_PERCENT).roundToInt() * FanTuning.STEP_PERCENT)
            .coerceIn(FanTuning.FLOOR_PERCENT.roundToInt(), FanTuning.CEILING_PERCENT.roundToInt())
    }

    private var emittedPercent = FanTuning.FLOOR_PERCENT.roundToInt()

    private fun output(feedForward: Double, integral: Double) =
        feedForward + FanTuning.KI_PERCENT_PER_C_SECOND * integral
}
