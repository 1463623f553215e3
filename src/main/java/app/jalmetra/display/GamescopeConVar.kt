/*
 * Names the gamescope console variables, each with the command string sent natively.
 */
package app.jalmetra.display

enum class GamescopeConVar(val id: String) {
    SCALING_FILTER("scaling_filter"),
    SCALING_SHARPNESS("scaling_sharpness"),
    DEBUG_SET_FPS_LIMIT("debug_set_fps_limit"),
    SET_LOOK("set_look"),
    SCREENSHOT("screenshot"),
    DEBUG_FORCE_REPAINT("debug_force_repaint"),
    BACKEND_SET_DIRTY("backend_set_dirty"),
}
