/*
 * Draws an update-available banner as one row: a download icon, a title that fills the leftover
 * width, and a button that calls the callback given to the constructor. The class holds only that
 * callback, so callers build it once and call Content from a composable. The row sets no
 * background, so the surrounding surface must supply one that suits the onPrimaryContainer tint
 * used for the icon and title.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.theme.PluviaTheme

/**
 * Render the content of the update-available banner with its update button.
 */
class UpdateButtonContent(
    private val onUpdateClick: () -> Unit,
) {
    /**
     * Reads theme colors and string resources on each recomposition, so the banner follows theme
     * and language changes.
     */
    @Composable
    fun Content() {
        // 16dp padding on every side and a 16dp gap between the icon, title column and button.
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Left icon
            Icon(
                imageVector = Icons.Default.CloudDownload,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )

            // Middle column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Because the column is weighted, a long translated title wraps inside it instead
                // of pushing the button off screen.
                Text(
                    text = stringResource(R.string.update_available),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            // Update button
            Button(
                onClick = onUpdateClick,
                shape = PluviaTheme.shape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                content = { Text(stringResource(R.string.update_now)) },
            )
        }
    }
}
