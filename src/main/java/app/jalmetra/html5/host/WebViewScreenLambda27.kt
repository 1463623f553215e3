/*
 * Wraps a composable body as a Function2 object, keeping the screen callbacks, view model and two
 * captured change masks.
 */
package app.jalmetra.html5.host

import androidx.compose.runtime.Composer

internal class WebViewScreenLambda27(
    private val text: String,
    private val onBack: () -> Unit,
    private val onClose: () -> Unit,
    private val onEvent: (ShellEvent) -> Unit,
    private val smartOverlayVisible: Boolean,
    private val onToggle: () -> Unit,
    private val viewModel: WebViewScreenViewModel,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Adds the composer and change value supplied at call time to the captured arguments, then
     * forwards everything to webViewScreenLambda27.
     */
    override fun invoke(composer: Composer, changedValue: Int) {
        webViewScreenLambda27(
            text,
            onBack,
            onClose,
            onEvent,
            smartOverlayVisible,
            onToggle,
            viewModel,
            changed,
            changed1,
            composer,
            changedValue,
        )
    }
}
