/*
 * Captures a coroutine scope, an in-progress flag, a context and the pending file and collection
 * selections as a no-argument callable that hands them to disconnectNexusAccount when invoked.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class DisconnectNexusAccountAction(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
    private val context: Context,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
) : () -> Unit {
    /**
     * The selection holders are passed by reference, so the callee can change them in place.
     */
    override fun invoke() {
        disconnectNexusAccount(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress,
            context = context,
            pendingFileSelection = pendingFileSelection,
            pendingCollectionSelection = pendingCollectionSelection,
        )
    }
}
