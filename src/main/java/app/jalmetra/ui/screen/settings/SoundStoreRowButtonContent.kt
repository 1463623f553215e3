/*
 * Renders the inside of a store row's button in one of three states: a spinner while installing, a
 * check icon with an installed label once installed, or an install label otherwise.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R

internal class SoundStoreRowButtonContent(
    private val installing: Boolean,
    private val installed: Boolean,
) {
    @Composable
    fun RowScope.invoke() {
        // Branch order sets priority: if installing and installed are both true, the spinner wins
        // and the installed label is hidden.
        when {
            installing -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp,
            )
            installed -> {
                // contentDescription is null, so accessibility services skip the icon and the
                // adjacent text alone announces the state.
                Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.installed))
            }
            else -> Text(stringResource(R.string.install))
        }
    }
}
