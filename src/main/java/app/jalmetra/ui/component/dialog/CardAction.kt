package app.jalmetra.ui.component.dialog

/**
 * A single action row with its text, an optional subtitle and the
 * lambda fired on click.
 */
data class CardAction(
    val text: String,
    val subtitle: String? = null,
    val onClick: () -> Unit,
)
