package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.jalmetra.theme.ThemeFill

/**
 * @property underlineSlideSec optional underline slide duration in seconds. Default null.
 * @property windowFocused whether the owning window is focused. Default true.
 */
data class ThemedRowFocus(
    val fill: ThemeFill?,
    val onFill: Color?,
    val underline: Brush?,
    val underlineHeight: Dp,
    val ring: BorderStroke?,
    val underlineSlideSec: Float? = null,
    val windowFocused: Boolean = true,
)
