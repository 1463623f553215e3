/*
 * Pairs a whole-number Celsius temperature with the path string it belongs to.
 */
package app.jalmetra.powercontrol.metrics

data class TemperatureReading(val celsius: Int, val path: String)
