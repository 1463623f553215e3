package app.jalmetra.ui.widget

/**
 * Latest battery readings.
 *
 * [percent] — battery charge; null when unavailable.
 * [powerWatts] — power in watts; null when unavailable.
 * [runtimeText] — estimated runtime remaining, already formatted; null when unavailable.
 * [temperatureC] — battery temperature in whole °C; null when unavailable.
 */
data class BatterySnapshot(
    val percent: Int? = null,
    val powerWatts: Double? = null,
    val runtimeText: String? = null,
    val temperatureC: Int? = null,
)
