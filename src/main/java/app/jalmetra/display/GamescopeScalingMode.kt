/*
 * Resolves Gamescope output-scaling modes from stored string ids; fromId returns null for null,
 * empty or unknown ids, and callers fall back to DEFAULT (AUTO).
 */
package app.jalmetra.display

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * Gamescope output-scaling mode. [value] is the mode's numeric code.
 */
enum class GamescopeScalingMode(val id: String, val value: Int, @StringRes val labelRes: Int) {
    AUTO("auto", 0, R.string.gamescope_scaler_auto),
    INTEGER("integer", 1, R.string.gamescope_scaler_integer),
    FIT("fit", 2, R.string.gamescope_scaler_fit),
    /**
     * Numeric codes don't follow declaration order: STRETCH is 4 and FILL is 3.
     */
    STRETCH("stretch", 4, R.string.gamescope_scaler_stretch),
    FILL("fill", 3, R.string.gamescope_scaler_fill);

    companion object {
        val DEFAULT = AUTO
        fun fromId(id: String?): GamescopeScalingMode? {
            val lookup = id?.takeIf { it.isNotEmpty() } ?: return null
            return entries.firstOrNull { it.id == lookup }
        }
    }
}
