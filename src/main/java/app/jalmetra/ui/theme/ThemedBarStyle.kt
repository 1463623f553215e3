package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.jalmetra.theme.ThemeFill

/**
 * Styling a bar uses to paint itself.
 *
 * • [ThemedBarStyle.color] is the base tint of the bar.
 * • [ThemedBarStyle.fill] is the optional [ThemeFill] painted for the bar.
 */
data class ThemedBarStyle(
    /** Whether the bar is themed. */
    val themed: Boolean,
    /** Base tint of the bar. */
    val color: Color,
    /** Fill the bar paints; null when there is none. */
    val fill: ThemeFill?,
    /** Border edge of the bar; null when there is none. */
    val border: BorderStroke?,
    /** Glow color; null when there is none. */
    val glowColor: Color?,
    /** Glow width. */
    val glow: Dp,
    /** Blur radius. */
    val blur: Dp,
    /** Color of the bar's content. */
    val contentColor: Color,
    /** Scale factor for the bar's height. */
    val heightScale: Float,
)
