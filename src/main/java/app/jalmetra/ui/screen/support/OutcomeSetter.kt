/*
 * Boolean callback that forwards the solved or not-solved answer to the view model's setOutcome.
 */
package app.jalmetra.ui.screen.support

internal class OutcomeSetter(private val viewModel: SupportViewModel) : (Boolean) -> Unit {
    override fun invoke(solved: Boolean) {
        viewModel.setOutcome(solved)
    }
}
