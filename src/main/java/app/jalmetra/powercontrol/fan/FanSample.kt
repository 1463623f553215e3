/*
 * Pairs an applied fan percentage with a temperature reading.
 */
package app.jalmetra.powercontrol.fan

data class FanSample(
    val appliedPercent: Int,
    val tempC: Int,
)
