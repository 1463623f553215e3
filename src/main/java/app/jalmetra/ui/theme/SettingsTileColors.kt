package app.jalmetra.ui.theme

import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colors of a settings row on the screen's own background. */
@Composable
fun settingsTileColors(): ListItemColors = ListItemDefaults.colors(
    containerColor = Color.Transparent,
    headlineColor = PluviaTheme.headingColor(MaterialTheme.colorScheme.onSurface),
    supportingColor = PluviaTheme.subtitleColor(MaterialTheme.colorScheme.onSurfaceVariant),
)

/** Colors of a settings row inside a card or dialog: the panel surface behind it. */
@Composable
fun settingsTileColorsAlt(): ListItemColors = ListItemDefaults.colors(
    containerColor = PluviaTheme.panel(PluviaTheme.colors.surfacePanel),
    headlineColor = PluviaTheme.headingColor(MaterialTheme.colorScheme.onSurface),
    supportingColor = PluviaTheme.subtitleColor(MaterialTheme.colorScheme.onSurfaceVariant),
)
