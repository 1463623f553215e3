/*
 * Renders the label of an import button, swapping it for a small spinner while the shared
 * importing flag is true.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R

internal class ImportButtonContent(
    private val importing: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Reading importing.value here subscribes this composable to the state, so flipping the
        // flag elsewhere recomposes the button content.
        if (importing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(R.string.themes_sounds_import))
        }
    }
}
