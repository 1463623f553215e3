package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The icon and colour an Optimize card or goal is drawn with. */
data class OptimizeAccent(val icon: ImageVector, val color: Color)
