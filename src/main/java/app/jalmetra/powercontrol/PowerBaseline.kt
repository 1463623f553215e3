/*
 * Serializable baseline of entries with capture time and pid, where fanRestoreCommand defaults to
 * null if absent.
 */
package app.jalmetra.powercontrol

import kotlinx.serialization.Serializable

@Serializable
data class PowerBaseline(
    val capturedAtMillis: Long,
    val appPid: Int,
    val entries: List<PowerBaselineEntry>,
    val fanRestoreCommand: String? = null,
)
