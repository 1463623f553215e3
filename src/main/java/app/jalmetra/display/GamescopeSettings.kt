/*
 * Reads per-container Gamescope extras and turns them into command-line fragments, file paths and
 * a decoded GamescopeState. Each extra is read with an empty default. Empty or unrecognised values
 * fall back to defaults or yield an empty fragment, so callers can append fragments
 * unconditionally. outputResolution is the shared step that both outputGeometryArg and scanoutSize
 * parse, so they agree on one size.
 */
package app.jalmetra.display

import app.jalmetra.PluviaApp
import com.winlator.container.Container

object GamescopeSettings {

    const val EXTRA_SCALER = "gamescopeScalingMode"
    const val EXTRA_FILTER = "gamescopeScalingFilter"
    const val EXTRA_SHARPNESS = "gamescopeScalingSharpness"
    const val EXTRA_LOOK = "gamescopeLook"
    const val EXTRA_RESHADE = "gamescopeReshade"

    // Per-container guest GL backend.
    const val EXTRA_GUEST_GL = "gamescopeGuestGl"
    const val GUEST_GL_DEFAULT = "zink"
    const val GUEST_GL_ZINK = "zink"
    const val GUEST_GL_KOPPER = "kopper"

    // Per-container output resolution. Empty -> [OUTPUT_RESOLUTION_DEFAULT]; "off" uses the
    // container's screen size; "device" the native display size; otherwise an explicit "WxH".
    const val EXTRA_OUTPUT_RESOLUTION = "gamescopeOutputResolution"
    const val OUTPUT_RESOLUTION_OFF = "off"
    const val OUTPUT_RESOLUTION_DEFAULT = OUTPUT_RESOLUTION_OFF
    const val OUTPUT_RESOLUTION_DEVICE = "device"

    // Sharpness is a 0..5 UI value; the raw value is (5 - ui) * 4, i.e. 20/16/12/8/4/0.
    const val SHARPNESS_DEFAULT = 5
    const val SHARPNESS_STEPS = 5
    /**
     * Clamps before converting, so ui 2 gives (5-2)*4 = 12, ui 9 is clamped to 5 and gives 0, and
     * ui -1 is clamped to 0 and gives 20.
     */
    fun sharpnessRawValue(ui: Int) = (SHARPNESS_STEPS - ui.coerceIn(0, SHARPNESS_STEPS)) * 4

    @JvmStatic fun scalerArg(container: Container?): String {
        val mode = GamescopeScalingMode.fromId(container?.getExtra(EXTRA_SCALER, "")) ?: GamescopeScalingMode.DEFAULT
        // The leading space lets the fragment be appended directly, so "fit" gives " --scaler
        // fit"; AUTO or a missing or unknown id emits nothing.
        return if (mode != GamescopeScalingMode.DEFAULT) " --scaler ${mode.id}" else ""
    }

    // Resolves the stored output resolution to a "WxH" string; empty when unknown.
    @JvmStatic fun outputResolution(container: Container?): String {
        val raw = container?.getExtra(EXTRA_OUTPUT_RESOLUTION, "").orEmpty().ifEmpty { OUTPUT_RESOLUTION_DEFAULT }
        return when {
            // Matching is case-insensitive; any other text, including a malformed size, passes
            // through unchanged and is left for parseScreenSize to reject.
            raw.equals(OUTPUT_RESOLUTION_OFF, ignoreCase = true) ->
                container?.screenSize.orEmpty()
            raw.equals(OUTPUT_RESOLUTION_DEVICE, ignoreCase = true) ->
                PluviaApp.nativeDisplaySize.orEmpty()
            else -> raw
        }
    }

    // -W <w> -H <h> for the output resolution; empty when it doesn't parse.
    @JvmStatic fun outputGeometryArg(container: Container?): String {
        val size = com.winlator.core.AppUtils.parseScreenSize(outputResolution(container)) ?: return ""
        return " -W ${size[0]} -H ${size[1]}"
    }

    @JvmStatic fun scanoutSize(container: Container?): IntArray? =
        com.winlator.core.AppUtils.parseScreenSize(outputResolution(container))

    @JvmStatic fun x11DisplayPath(imageFsRootDir: java.io.File): java.io.File =
        java.io.File(imageFsRootDir, "usr/tmp/.X11-unix/X0")

    @JvmStatic fun gamescopeDir(filesDir: java.io.File): java.io.File =
        java.io.File(filesDir, "gamescope")

    fun lutPath(gamescopeDir: java.io.File, look: GamescopeLook): String =
        java.io.File(gamescopeDir, "share/gamescope/looks/${look.lutFileName}").absolutePath

    // Per-container config decode; unparseable sharpness falls back to SHARPNESS_DEFAULT.
    @JvmStatic fun fromContainer(container: Container?): GamescopeState {
        // With no container every field is null, unlike the sharpness default applied below.
        if (container == null) return GamescopeState()
        val filter = GamescopeScalingFilter.fromId(container.getExtra(
            GamescopeSettings.EXTRA_FILTER, ""))
        // For example "7" is clamped to 5, while "abc" or empty gives SHARPNESS_DEFAULT, so
        // sharpness is never null here.
        val sharpness = container.getExtra(GamescopeSettings.EXTRA_SHARPNESS, "")
            .orEmpty().toIntOrNull()?.coerceIn(0, SHARPNESS_STEPS) ?: SHARPNESS_DEFAULT
        val look = container.getExtra(GamescopeSettings.EXTRA_LOOK, "")
            ?.takeIf { it.isNotEmpty() }
            ?.let { GamescopeLook.fromId(it) }
        val scaler = GamescopeScalingMode.fromId(container.getExtra(
            GamescopeSettings.EXTRA_SCALER, ""))
        // Filter, look and scaler stay null when unset or unknown; unlike scalerArg, no DEFAULT is
        // substituted for the scaler.
        return GamescopeState(filter, sharpness, look, scaler)
    }
}
