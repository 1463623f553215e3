/*
 * Holds every argument of one supportChatBody call so the composition runtime can replay it.
 * Invoking the object calls supportChatBody again with those stored values, plus the composer and
 * force value supplied at restart time.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/** Calls [supportChatBody] again with the captured arguments when its composition scope restarts. */
class SupportChatBodyRestarter(
    val state: SupportRunFollowUp.State,
    val focusRequester: FocusRequester,
    val onTextChange: (String) -> Unit,
    val onSend: () -> Unit,
    val onSolved: () -> Unit,
    val onNotSolved: () -> Unit,
    val onRetry: () -> Unit,
    val onDismiss: () -> Unit,
    val onUpgrade: (String) -> Unit,
    val changed: Int,
) : (Composer, Int) -> Unit {
    /**
     * The captured changed value and the restart-time force value go through unaltered, in the
     * same order as the callbacks were captured.
     */
    override fun invoke(composer: Composer, force: Int) {
        supportChatBody(
            state,
            focusRequester,
            onTextChange,
            onSend,
            onSolved,
            onNotSolved,
            onRetry,
            onDismiss,
            onUpgrade,
            changed,
            composer,
            force,
        )
    }
}
