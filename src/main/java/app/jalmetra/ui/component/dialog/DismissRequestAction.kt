/*
 * Wraps dialog dismissal as a no-argument callback that forwards its context, dismiss callback and
 * import-running flag to requestDialogDismiss.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState

private class DismissRequestAction(
    private val context: Context,
    private val onDismissRequest: () -> Unit,
    private val collectionImportRunning: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestDialogDismiss(context, onDismissRequest, collectionImportRunning)
    }
}
