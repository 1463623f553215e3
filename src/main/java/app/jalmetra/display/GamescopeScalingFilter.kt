package app.jalmetra.display

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * Gamescope upscaling filter.
 *
 * `feature` names the optional feature a filter depends on, if any. [usesSharpness] marks
 * filters that take a sharpness value.
 */
enum class GamescopeScalingFilter(
    val id: String,
    @StringRes val labelRes: Int,
    val feature: GamescopeFeature? = null,
    val usesSharpness: Boolean = false,
) {
    LINEAR("linear", R.string.gamescope_filter_linear),
    NEAREST("nearest", R.string.gamescope_filter_nearest),
    PIXEL("pixel", R.string.gamescope_filter_integer),
    FSR("fsr", R.string.gamescope_filter_fsr, usesSharpness = true),
    /**
     * The only filter here that depends on an optional feature; callers gate it on that feature.
     */
    SGSR("sgsr", R.string.gamescope_filter_sgsr, feature = GamescopeFeature.SGSR_FILTER, usesSharpness = true),
    NIS("nis", R.string.gamescope_filter_nis, usesSharpness = true);

    companion object {
        /**
         * Null, empty or unrecognised ids all return null, so callers must supply their own
         * fallback.
         */
        fun fromId(id: String?): GamescopeScalingFilter? {
            val lookup = id?.takeIf { it.isNotEmpty() } ?: return null
            return entries.firstOrNull { it.id == lookup }
        }
    }
}
