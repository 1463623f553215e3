package app.jalmetra.theme

/** A theme's resolved values, by kind: choices, colors, images and fonts. */
data class ThemeValues(
    val choices: Map<String, String> = emptyMap(),
    val colors: Map<String, String> = emptyMap(),
    val images: Map<String, String> = emptyMap(),
    val fonts: Map<String, String> = emptyMap(),
)
