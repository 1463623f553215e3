/*
 * Wraps a Material OutlinedTextField in a platform text-input interceptor that edits the
 * EditorInfo each time the field starts an input session. Every parameter is passed straight
 * through to OutlinedTextField. maxLines defaults to 1 for a single-line field and to no limit
 * otherwise. The only change made is to the IME options the keyboard receives.
 */
package app.jalmetra.ui.component

import android.view.inputmethod.EditorInfo

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

/**
 * [OutlinedTextField] whose keyboard never switches to the full-screen extract editor (which
 * landscape keyboards open by default and which hides the dialog the field sits in).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NoExtractOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // The interceptor sits between the field and the platform. It gets the field's own request and
    // the next handler, and it must call next.startInputMethod or no keyboard opens at all.
    InterceptPlatformTextInput(
        interceptor = { request, next ->
            next.startInputMethod(
                PlatformTextInputMethodRequest { info ->
                    request.createInputConnection(info).also {
                        // The flag is ORed in after createInputConnection has filled info. This
                        // keeps the imeOptions the field set, such as the action from
                        // keyboardOptions, and adds only the no-extract bit.
                        info.imeOptions = info.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    }
                },
            )
        },
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            enabled = enabled,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            supportingText = supportingText,
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
        )
    }
}
