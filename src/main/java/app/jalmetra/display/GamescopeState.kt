/*
 * Holds one container's decoded Gamescope choices; null means unset.
 */
package app.jalmetra.display

data class GamescopeState(
    val filter: GamescopeScalingFilter? = null,
    val sharpness: Int? = null,
    val look: GamescopeLook? = null,
    val scaler: GamescopeScalingMode? = null,
)
