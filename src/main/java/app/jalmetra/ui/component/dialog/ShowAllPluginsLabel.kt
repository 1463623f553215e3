/*
 * Renders a toggle button's label that reads the shared showAllPlugins flag, so it recomposes to
 * the opposite action whenever the flag flips.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R

/** Label for the show-all / show-fewer plugins toggle button. */
internal class ShowAllPluginsLabel(
    private val showAllPlugins: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension invoke, an instance is called like a composable inside a button's
     * row content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text =
                if (showAllPlugins.value) {
                    // When every plugin is already shown, the label offers collapsing back to
                    // fewer.
                    stringResource(R.string.nexus_show_fewer)
                } else {
                    stringResource(R.string.nexus_show_all)
                },
        )
    }
}
