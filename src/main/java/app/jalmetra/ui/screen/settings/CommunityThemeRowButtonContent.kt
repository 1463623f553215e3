/*
 * Chooses the label of a theme row's action button. An own theme gets an error-coloured delete
 * label, or a small spinner plus a dimmed deleting label while a delete runs. Any other theme gets
 * a report label.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityTheme

@Composable
fun RowScope.CommunityThemeRowButtonContent(theme: CommunityTheme, deleting: Boolean) {
    when {
        // This case is checked before the plain ownership case so that an own theme being deleted
        // shows progress instead of the delete label. The deleting flag has no effect on themes
        // that are not marked as the user's.
        theme.mine && deleting -> {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.deleting),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        theme.mine -> Text(
            text = stringResource(R.string.delete),
            color = MaterialTheme.colorScheme.error,
        )

        else -> Text(stringResource(R.string.themes_community_report))
    }
}
