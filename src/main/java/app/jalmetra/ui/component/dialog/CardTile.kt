package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color

/** One metric tile on an Optimize result card: the value after, before (when known) and the change. */
data class CardTile(
    val label: String,
    val before: String?,
    val after: String,
    val accent: Color,
    val delta: String? = null,
)
