/*
 * Draws the standard close glyph at 18 dp, tinted with the theme's onSurfaceVariant colour and
 * labelled for screen readers with the localized close string.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R

@Composable
private fun CloseIcon() {
    // Colour and label are read from the surrounding theme and string resources, so they follow
    // the caller's theme and locale.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
