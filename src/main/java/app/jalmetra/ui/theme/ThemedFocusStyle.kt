package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.jalmetra.theme.ThemeFill

/**
 * Focus / highlight treatment for a focused row or tab: a ring, an optional halo,
 * an optional fill with its content color, an optional underline and a blink flag.
 */
data class ThemedFocusStyle(
    /** Focus ring thickness. */
    val ringWidth: Dp,
    /** Primary focus ring color. */
    val ringColor: Color,
    /** Second color of the ring pair. */
    val ringColorAlt: Color,
    /** Whether the ring color sweeps between the pair. */
    val sweep: Boolean,
    /** Focus halo width; null ⇒ no halo. */
    val glow: Dp?,
    /** Fill painted behind a focused row; null ⇒ no fill. */
    val fill: ThemeFill?,
    /** Content color on a focused row, paired with [fill]. */
    val onFill: Color?,
    /** Underline brush under a focused row; null ⇒ no underline. */
    val underline: Brush?,
    /** Thickness of the focus [underline]. */
    val underlineHeight: Dp,
    /** Whether the focus indicator blinks. */
    val blink: Boolean,
)
