/*
 * Computes relative luminance and contrast ratios for packed ARGB colours and picks readable
 * foreground colours. luminance linearises each channel and weights it, ratio compares two
 * luminances, and onFill and blackOrWhite use ratio to choose a colour against a fill. over
 * flattens a translucent colour onto a backdrop so the opaque result can be measured.
 */
package app.jalmetra.theme

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.coerceIn

object ThemeContrast {
    // Minimum contrast ratios for text and for handles.
    const val TEXT = 3.5
    const val HANDLE = 1.5

    const val BLACK = 0xFF000000.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()

    private fun luminanceLin(c: Int): Double {
        val s = c / 255.0
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Alpha bits are ignored.
     */
    fun luminance(argb: Int): Double =
        0.2126 * luminanceLin((argb shr 16) and 0xFF) +
            0.7152 * luminanceLin((argb shr 8) and 0xFF) +
            0.0722 * luminanceLin(argb and 0xFF)

    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = max(la, lb)
        val lo = min(la, lb)
        // The 0.05 offsets keep the ratio finite for black: white on black gives 1.05 / 0.05 = 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * On a tie, white is chosen.
     */
    fun blackOrWhite(fill: Int): Int =
        if (ratio(WHITE, fill) >= ratio(BLACK, fill)) WHITE else BLACK

    // `candidates` are tried in order; falls back to black or white when none reaches `min`.
    fun onFill(fill: Int, min: Double, candidates: List<Int>): Int =
        candidates.firstOrNull { ratio(it, fill) >= min } ?: blackOrWhite(fill)

    // Composites `top` over `under` into an opaque colour.
    fun over(top: Int, under: Int): Int {
        val a = ((top ushr 24) and 0xFF) / 255.0
        // A fully opaque top is returned unchanged; the alpha of under is never read.
        if (a >= 1.0) return top
        fun channel(shift: Int): Int {
            val t = (top shr shift) and 0xFF
            val u = (under shr shift) and 0xFF
            // toInt truncates, so a blended value of 127.9 becomes 127.
            return (t * a + u * (1 - a)).toInt().coerceIn(0, 255)
        }
        return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
