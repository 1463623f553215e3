/*
 * Shows a themed alert dialog, or nothing while it is hidden. A null title or message leaves out
 * that slot. Each button only calls its own callback, so the caller must close the dialog.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.ThemedAlertDialog

/** A themed question with a confirm button and, when [dismissBtnText] is given, a dismiss button. */
@Composable
fun MessageDialog(
    visible: Boolean,
    title: String?,
    message: String?,
    confirmBtnText: String,
    dismissBtnText: String? = null,
    onConfirmClick: () -> Unit,
    onDismissClick: () -> Unit = {},
    onDismissRequest: () -> Unit,
) {
    if (!visible) return
    ThemedAlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { RingTextButton(onClick = onConfirmClick) { Text(confirmBtnText) } },
        dismissButton = dismissBtnText?.let { text -> { RingTextButton(onClick = onDismissClick) { Text(text) } } },
        title = title?.let { { Text(it) } },
        text = message?.let { { Text(it) } },
    )
}
