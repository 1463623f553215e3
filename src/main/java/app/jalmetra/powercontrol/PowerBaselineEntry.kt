package app.jalmetra.powercontrol

import kotlinx.serialization.Serializable

/**
 * One captured value: the sysfs file [path] and the exact [value] string
 * that was there before any override was applied.
 */
@Serializable
data class PowerBaselineEntry(val path: String, val value: String)
