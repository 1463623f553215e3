/*
 * After loading, focuses the active profile's goal requester, falling back to firstFocus when
 * state or its profile is null.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.ui.component.requestFocusAfterLayout

internal suspend fun focusOptimizeDialogTarget(
    loaded: Boolean,
    state: OptimizeLocalState?,
    firstFocus: FocusRequester,
    goalFocus: Map<OptimizeProfile, FocusRequester>,
) {
    // goalFocus needs an entry for every profile that can be active, because getValue throws
    // otherwise.
    if (loaded) {
        (state?.activeProfile?.let(goalFocus::getValue) ?: firstFocus).requestFocusAfterLayout()
    }
}
