/*
 * Draws the share dialog's cancel button, which calls onDismiss and is disabled while an upload is
 * running. It shares the sending and terms state with the submit button, so both buttons lock
 * together during an upload and send upward focus to the terms section only while terms are
 * loaded.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.theme.CommunityTerms
import app.jalmetra.ui.component.RingTextButton

@Composable
internal fun ShareThemeCancelButton(
    onDismiss: () -> Unit,
    sending: MutableState<Boolean>,
    termsFocus: FocusRequester,
    terms: MutableState<CommunityTerms?>,
) {
    // Reading sending.value during composition makes the button recompose and re-enable as soon as
    // the upload clears the flag.
    val enabled = !sending.value
    // Moving focus up lands on the terms section while it is shown
    val lay =
        Modifier.focusProperties {
            if (terms.value != null) up = termsFocus
        }
    RingTextButton(
        onClick = onDismiss,
        modifier = lay,
        enabled = enabled,
        content = {
            Text(text = stringResource(R.string.button_cancel))
        },
    )
}
