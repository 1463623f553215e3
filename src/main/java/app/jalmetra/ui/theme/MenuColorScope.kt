package app.jalmetra.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Runs [content] with the theme's menu roles (`menu`/`on_menu`) in the Material color scheme, so
 * a dialog's container and the text and fields on it take the menu colors. Without them the
 * scheme is unchanged.
 */
@Composable
fun MenuColorScope(content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val onMenu = PluviaTheme.onMenuColor(scheme.onSurface)
    MaterialTheme(
        colorScheme = scheme.copy(
            surfaceContainerHigh = PluviaTheme.menuColor(scheme.surfaceContainerHigh),
            onSurface = onMenu,
            onSurfaceVariant = PluviaTheme.onMenuColor(scheme.onSurfaceVariant),
        ),
        shapes = MaterialTheme.shapes,
        typography = MaterialTheme.typography,
        content = content,
    )
}
