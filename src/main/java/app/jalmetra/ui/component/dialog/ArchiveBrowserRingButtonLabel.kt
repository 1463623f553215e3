/*
 * Shows the button label text, picked by whether the shared current path holds any non-blank text.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R

@Composable
internal fun RowScope.ArchiveBrowserRingButtonLabel(currentPath: MutableState<String>) {
    Text(
        stringResource(
            if (currentPath.value.isBlank()) R.string.nexus_use_all_files
            else R.string.nexus_use_this_folder,
        ),
    )
}
