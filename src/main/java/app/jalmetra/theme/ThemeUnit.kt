package app.jalmetra.theme

import java.io.File

/** A discovered theme: where it lives, what it declares, and its values. */
data class ThemeUnit(
    val folder: File,
    val manifest: DeckyThemeManifest,
    val values: ThemeValues,
)
