/*
 * Packages a coroutine scope, an in-progress flag, an Android context and the Nexus authorization
 * state into a no-argument callable that forwards them to connectNexusAccount.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.jalmetra.mods.NexusAuthState
import kotlinx.coroutines.CoroutineScope

private class ConnectNexusAccountAction(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
    private val context: Context,
    private val nexusAuthState: State<NexusAuthState>,
) : () -> Unit {
    /**
     * The holders are passed rather than their values, so the callee gets the state as it stands
     * when the action runs, not when it was built.
     */
    override fun invoke() {
        connectNexusAccount(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress,
            context = context,
            nexusAuthState = nexusAuthState,
        )
    }
}
