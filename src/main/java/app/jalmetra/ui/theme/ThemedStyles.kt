package app.jalmetra.ui.theme

/**
 * Render-ready styles for components to paint.
 *
 * - [switch]: toggle colors, or null when none are themed.
 */
class ThemedStyles(
    val header: ThemedBarStyle,
    val footer: ThemedBarStyle,
    val focus: ThemedFocusStyle,
    val switch: ThemedSwitchStyle?,
)
