/*
 * Serializable input settings whose single mode string defaults to pointer-with-tap-detection.
 */
package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

@Serializable
data class InputSpec(
    val mode: String = "pointer-with-tap-detection",
)
