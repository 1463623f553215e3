/*
 * Wraps a coroutine scope and an in-progress flag in a no-argument callable whose invocation
 * passes both to cancelNexusAuthorization.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CancelNexusAuthorizationAction(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cancelNexusAuthorization(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress,
        )
    }
}
