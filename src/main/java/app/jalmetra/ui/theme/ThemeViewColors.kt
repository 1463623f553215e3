/*
 * Turns the active theme spec into ARGB ints for View-based chrome. Each public method picks a
 * source color from spec slots in fallback order, then keeps that color's RGB with the caller's
 * alpha. The panel source (menu, else surface) also decides whether darkPanel tints and which
 * background text must contrast with.
 */
package app.jalmetra.ui.theme

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeSpec

/**
 * Theme colors for Fragment/View chrome. Each slot takes the alpha of the
 * given color and falls back to that color when the active theme leaves the
 * slot unset.
 */
object ThemeViewColors {
    private const val DARK_PANEL_LUMINANCE = 0.5
    private const val MIN_TEXT_CONTRAST = 4.5

    /**
     * A getter, so every call reads the current activeSpec value rather than one captured at first
     * use.
     */
    private val spec: ThemeSpec get() = ThemeManager.activeSpec.value

    /**
     * For example, color 0xFF112233 with source 0x80FFFFFF gives 0x80112233.
     */
    private fun withAlphaOf(color: Int, source: Int): Int =
        ColorUtils.setAlphaComponent(color, android.graphics.Color.alpha(source))

    private fun ThemeSpec.panelSource(): Int? = menu ?: surface

    private fun ThemeSpec.accentSource(): Int? =
        primary ?: accentGradient?.colors?.firstOrNull()

    fun accent(alpha: Int): Int {
        val base = spec.accentSource()
        return if (base != null) withAlphaOf(base, alpha) else alpha
    }

    fun panel(alpha: Int): Int {
        val base = spec.panelSource()
        return if (base != null) withAlphaOf(base, alpha) else alpha
    }

    fun darkPanel(alpha: Int): Int {
        val base = spec.panelSource() ?: return alpha
        val opaque = ColorUtils.setAlphaComponent(base, 0xFF)
        // Luminance is measured on the opaque panel so its alpha cannot change the result; a light
        // panel returns the caller's color unchanged.
        return if (ColorUtils.calculateLuminance(opaque) < DARK_PANEL_LUMINANCE) {
            withAlphaOf(base, alpha)
        } else {
            alpha
        }
    }

    fun text(alpha: Int): Int {
        val spec = spec
        val base = spec.onMenu ?: spec.text
        val panel = spec.panelSource()
        val color = if (base != null) withAlphaOf(base, alpha) else alpha
        if (panel == null) return color

        val background = ColorUtils.setAlphaComponent(panel, 0xFF)
        val foreground = ColorUtils.setAlphaComponent(color, 0xFF)
        // Both colors are forced opaque, so only their RGB values set the ratio.
        if (ColorUtils.calculateContrast(foreground, background) >= MIN_TEXT_CONTRAST) return color

        // Too little contrast against the panel: use whichever of white or black reads better.
        val white = Color.WHITE
        val black = Color.BLACK
        val fallback = if (
            ColorUtils.calculateContrast(white, background) >=
            ColorUtils.calculateContrast(black, background)
        ) {
            white
        } else {
            black
        }
        return withAlphaOf(fallback, alpha)
    }

    fun focus(alpha: Int): Int {
        val base = spec.focus ?: spec.accentSource()
        return if (base != null) withAlphaOf(base, alpha) else alpha
    }
}
