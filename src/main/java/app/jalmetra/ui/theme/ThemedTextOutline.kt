package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * @property blur the outline's blur softness
 */
data class ThemedTextOutline(
    val width: Dp,
    val color: Color,
    val blur: Dp,
)
