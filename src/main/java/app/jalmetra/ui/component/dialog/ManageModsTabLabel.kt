/*
 * Maps a manage-mods tab to its localized title and renders it on one line, where PLACEMENT is the
 * only tab whose text changes with the compact flag.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.jalmetra.R

/** Label of a manage-mods tab; placement uses a shorter text in compact layouts. */
internal class ManageModsTabLabel(
    private val tab: ManageModsTab,
    private val compact: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The when is an expression over ManageModsTab without an else branch, so any new tab
        // entry must be given a title here before the code compiles.
        val label =
            when (tab) {
                ManageModsTab.IMPORT -> stringResource(R.string.nexus_tab_import)
                ManageModsTab.MODS -> stringResource(R.string.nexus_tab_mods)
                ManageModsTab.PLACEMENT ->
                    stringResource(
                        if (compact) R.string.nexus_tab_placement_short
                        else R.string.nexus_tab_placement,
                    )
                ManageModsTab.ISSUES -> stringResource(R.string.nexus_tab_issues)
            }
        // A title too wide for its slot is cut to one line ending in an ellipsis instead of
        // wrapping.
        Text(
            text = label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
