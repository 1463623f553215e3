/*
 * Maps each optimization profile to the id used on the wire and to string resources for its title
 * and description, with parsing that falls back to OFF.
 */
package app.jalmetra.optimize

import app.jalmetra.R

/** An optimization profile, identified by its wire id. */
enum class OptimizeProfile(val wireId: String, val title: Int, val description: Int) {
    /**
     * OFF doubles as the fallback for unrecognised ids.
     */
    OFF("off", R.string.optimize_profile_off, R.string.optimize_profile_off_description),
    BALANCED("balanced", R.string.optimize_profile_balanced, R.string.optimize_profile_balanced_description),
    QUALITY("quality", R.string.optimize_profile_quality, R.string.optimize_profile_quality_description),
    PERFORMANCE("performance", R.string.optimize_profile_performance, R.string.optimize_profile_performance_description),
    POWER("power", R.string.optimize_profile_power, R.string.optimize_profile_power_description),
    POTATO("potato", R.string.optimize_profile_potato, R.string.optimize_profile_potato_description),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "Balanced" or any unknown id all yield
         * OFF rather than failing.
         */
        fun fromWire(id: String?): OptimizeProfile = entries.firstOrNull { it.wireId == id } ?: OFF
    }
}
