package app.jalmetra.theme

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A resolved RGBA colour, channels 0..255 plus alpha 0..1.
 *
 * It carries theme-agnostic colour maths (hex output, ARGB packing, relative
 * luminance, saturation) and no palette knowledge.
 *
 * No `android.graphics.Color` and no Compose. Use [toArgb] to hand a colour to
 * a Compose `Color(argb)` at the edge.
 */
data class Rgba(
    val r: Double,
    val g: Double,
    val b: Double,
    /** 0..1 */
    val a: Double,
) {
    fun opaque(): Rgba = copy(a = 1.0)

    /** Pack to the ARGB int Compose's `Color(argb)` / `colorResource` uses. */
    fun toArgb(): Int {
        // Alpha is clamped before scaling, so out-of-range alpha packs as 0x00 or 0xff and never
        // spills into the red byte.
        val ai = (a.coerceIn(0.0, 1.0) * 255).roundToInt()
        return (ai shl 24) or
            (clampChannel(r) shl 16) or
            (clampChannel(g) shl 8) or
            clampChannel(b)
    }

    /** `#rrggbb`, or `#rrggbbaa` when not fully opaque. */
    fun toHex(): String {
        val rr = clampChannel(r)
        val gg = clampChannel(g)
        val bb = clampChannel(b)
        val base = "#%02x%02x%02x".format(Locale.ROOT, rr, gg, bb)
        // Alpha of at least 0.999 rounds to ff anyway, so such colours keep the short six-digit
        // form.
        if (a >= 0.999) return base
        val aa = (a.coerceIn(0.0, 1.0) * 255).roundToInt()
        return base + "%02x".format(Locale.ROOT, aa)
    }

    /** HSL saturation 0..1, zeroed for near-white / near-black (light/dark ends). */
    fun getSaturation(): Double {
        val rr = r / 255
        val gg = g / 255
        val bb = b / 255
        val mx = max(rr, max(gg, bb))
        val mn = min(rr, min(gg, bb))
        val l = (mx + mn) / 2
        // A grey has no saturation, and returning here avoids dividing by zero for pure black or
        // pure white.
        if (mx == mn) return 0.0
        val s = if (l <= 0.5) (mx - mn) / (mx + mn) else (mx - mn) / (2 - mx - mn)
        // Lightness outside 0.08..0.92 reports 0 even when the chroma is high.
        return if (l > 0.08 && l < 0.92) s else 0.0
    }

    /** BT.709 relative luminance, 0..1. */
    fun getLuminance(): Double = ThemeContrast.luminance(toArgb())

    companion object {
        /**
         * Rounds before clamping. For example, 255.4 gives 255, 300 gives 255 and -3 gives 0.
         */
        private fun clampChannel(v: Double): Int = v.roundToInt().coerceIn(0, 255)

        /** From a packed ARGB int. */
        fun fromArgb(argb: Int): Rgba = Rgba(
            ((argb shr 16) and 0xff).toDouble(),
            ((argb shr 8) and 0xff).toDouble(),
            (argb and 0xff).toDouble(),
            ((argb ushr 24) and 0xff) / 255.0,
        )
    }
}
