/*
 * Renders the component card's action buttons, choosing them from the shared applier state. Before
 * the component is applied it shows one primary button labelled install or install-and-run; once
 * applied it shows only an outlined restore button. Every click just writes a ComponentConfirm
 * value into the shared confirm state, which a confirmation step elsewhere reads and acts on.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R

/** The component-suggestion card's buttons: install (or install & run), then restore once applied. */
internal class ComponentCardButtons(
    private val offersRun: Boolean,
    private val confirm: MutableState<ComponentConfirm?>,
    private val canApply: Boolean,
    private val canRestore: Boolean,
    private val state: MutableState<SupportComponentApplier.State>,
) {
    /**
     * The two state checks are exact opposites, so each composition shows exactly one of the two
     * buttons.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        if (state.value != SupportComponentApplier.State.APPLIED) {
            // The button only asks for confirmation; the chosen action is applied elsewhere.
            FocusableButton(
                text = stringResource(
                    if (offersRun) {
                        // offersRun picks both the label and the value written on click, so the
                        // two always match.
                        R.string.support_component_install_and_run
                    } else {
                        R.string.support_component_install
                    },
                ),
                onClick = {
                    confirm.value =
                        if (offersRun) ComponentConfirm.INSTALL_AND_RUN else ComponentConfirm.INSTALL
                },
                enabled = canApply,
            )
        }
        // Restore depends only on canRestore; canApply plays no part once applied.
        if (state.value == SupportComponentApplier.State.APPLIED) {
            OutlinedFocusButton(
                text = stringResource(R.string.support_component_restore),
                onClick = { confirm.value = ComponentConfirm.RESTORE },
                enabled = canRestore,
            )
        }
    }
}
