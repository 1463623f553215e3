package app.jalmetra.ui.component.dialog

import androidx.compose.ui.graphics.Color

/**
 * Generic spec for one rich-card page.  Describes the card's visual
 * presentation as data.
 */
data class CardSpec(
    val title: String,
    val accent: OptimizeAccent,
    val subtitle: String? = null,
    val body: String? = null,
    val statusPill: Pair<String, Color>? = null,
    val showEntitlement: Boolean = false,
    val benefits: List<CardBenefit> = emptyList(),
    val tiles: List<CardTile> = emptyList(),
    val primary: CardAction,
    val secondary: CardAction? = null,
    val tertiary: CardAction? = null,
    val premiumBorder: Boolean = false,
)
