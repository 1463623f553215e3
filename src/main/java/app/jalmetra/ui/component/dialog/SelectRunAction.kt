/*
 * Callback that selects one fixed run in shared state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState

import app.jalmetra.api.CommunityConfigRun

internal class SelectRunAction(
    private val run: CommunityConfigRun,
    private val selectedRun: MutableState<CommunityConfigRun?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier selection.
        selectedRun.value = run
    }
}
