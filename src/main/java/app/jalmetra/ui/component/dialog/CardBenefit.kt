package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A bullet row in a card's benefit list.
 */
data class CardBenefit(
    val text: String,
    val icon: ImageVector,
    val tint: Color,
)
