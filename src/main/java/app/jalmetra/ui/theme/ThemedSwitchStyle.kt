/*
 * Holds switch track and thumb paints per state; only the on-track takes a Brush, allowing
 * gradients.
 */
package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class ThemedSwitchStyle(
    val trackOn: Brush,
    val trackOff: Color,
    val thumbOn: Color,
    val thumbOff: Color,
)
