/*
 * Chooses the string resource for a health issue's recommended repair action and shows it as a
 * Text, taking the caller's RowScope so it can be invoked from inside a row's content.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.mods.ModHealthAction
import app.jalmetra.mods.ModHealthIssue

/** Button label for the recommended repair action of an install health issue. */
internal class InstallHealthActionText(
    private val issue: ModHealthIssue,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // This when is used as a value with no else branch, so adding a ModHealthAction entry
        // stops compilation until a label is picked here.
        val t = when (issue.recommendedAction) {
            ModHealthAction.REAPPLY_MISSING ->
                R.string.nexus_reapply_missing_files
            // Rebuilding a profile shares the apply-order label instead of having its own string.
            ModHealthAction.REBUILD_PROFILE -> R.string.nexus_apply_order
            ModHealthAction.ADOPT_OWNERSHIP ->
                R.string.nexus_adopt_ownership
            ModHealthAction.RESTORE_PREVIOUS -> R.string.nexus_restore_previous_deployment
            ModHealthAction.RECONFIGURE -> R.string.nexus_configure
            ModHealthAction.REVIEW_PLACEMENT ->
                R.string.nexus_review_placement
        }
        Text(stringResource(t))
    }
}
