package app.jalmetra.ui.component.dialog

/**
 * Configuration for a button: its label and the key code it sends.
 */
data class ButtonConfig(
    val label: String,
    val keyCode: Int
)
