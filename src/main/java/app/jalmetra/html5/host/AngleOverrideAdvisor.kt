package app.jalmetra.html5.host

import android.content.Context
import android.provider.Settings

/**
 * Whether Android's developer options make this app draw its GL through ANGLE (for every app, or
 * for this one in the per-app driver choice), which changes how a page's WebGL runs.
 */
object AngleOverrideAdvisor {
    fun isOverrideActive(context: Context): Boolean {
        val resolver = context.contentResolver
        if (Settings.Global.getInt(resolver, "angle_gl_driver_all_angle", 0) == 1) return true
        val packages = Settings.Global.getString(resolver, "angle_gl_driver_selection_pkgs")?.split(',') ?: return false
        val drivers = Settings.Global.getString(resolver, "angle_gl_driver_selection_values")?.split(',') ?: return false
        return drivers.getOrNull(packages.indexOf(context.packageName)) == "angle"
    }
}
