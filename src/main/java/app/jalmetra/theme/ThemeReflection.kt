package app.jalmetra.theme

/**
 * Reflection settings (opacity, blur, fade and gap) for a themed element.
 */
data class ThemeReflection(
    val opacity: Float,
    val focusedOpacity: Float? = null,
    val blurDp: Float = 0f,
    val fadeStop: Float = 1f,
    /** Gap in dp. */
    val gapDp: Float = 0f,
)
