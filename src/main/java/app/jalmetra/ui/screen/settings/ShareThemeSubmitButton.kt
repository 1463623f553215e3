/*
 * Draws the submit button that uploads an installed theme through ThemeManager.shareTheme, using
 * the name, description, author and consent state held by the caller. A click hides the keyboard,
 * sets sending, clears the old error and runs the upload on the IO dispatcher inside the caller's
 * scope. When it returns, sending is cleared, and then either onShared gets the shared theme or
 * the failure becomes a message in error. Term failures clear rights and terms and bump
 * termsAttempt, so the state goes back to its pre-consent form.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityException
import app.jalmetra.theme.CommunityTerms
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.RingTextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ShareThemeSubmitButton(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    theme: InstalledTheme,
    name: MutableState<String>,
    description: MutableState<String>,
    author: MutableState<String>,
    onShared: (CommunityTheme) -> Unit,
    rights: MutableState<Boolean>,
    ctx: Context,
    isUpdate: Boolean,
    termsFocus: FocusRequester,
    terms: MutableState<CommunityTerms?>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    termsAttempt: MutableIntState,
    listed: MutableState<CommunityTheme?>,
) {
    // Moving focus up lands on the terms section while it is shown
    val lay =
        Modifier.focusProperties {
            if (terms.value != null) up = termsFocus
        }
    // All four must hold; a name of "   " is blank, so the button stays disabled even when terms
    // are loaded and rights is ticked.
    val canSubmit =
        !sending.value &&
            rights.value &&
            terms.value != null &&
            name.value.isNotBlank()
    RingTextButton(
        onClick = {
            val t = terms.value
            if (t != null) {
                keyboard?.hide()
                // Setting this first disables both buttons and shows the spinner, so a second tap
                // cannot start a parallel upload.
                sending.value = true
                // Clears the message left by an earlier failed attempt before the new one starts.
                error.value = null
                scope.launch {
                    val result =
                        withContext(Dispatchers.IO) {
                            // The terms are loaded, and the rights box is ticked: the upload attests them.
                            ThemeManager.shareTheme(
                                ctx,
                                theme,
                                name.value.trim(),
                                description.value.trim(),
                                author.value.trim(),
                                attested = true,
                            )
                        }
                    // Cleared before checking the result, so the button re-enables on both success
                    // and failure.
                    sending.value = false
                    // On success exceptionOrNull is null, so the next line leaves the coroutine
                    // without touching error.
                    result.onSuccess(onShared)
                    val ex = result.exceptionOrNull() ?: return@launch
                    // A failure that is not a CommunityException gives a null code and falls
                    // through to the generic text.
                    val code = (ex as? CommunityException)?.code
                    val message =
                        when (code) {
                            // Terms must be accepted again: reset consent and reload them
                            "terms_required", "terms_outdated" -> {
                                rights.value = false
                                terms.value = null
                                // The value changes on every term failure, including repeated
                                // ones, since it only ever goes up.
                                termsAttempt.intValue = termsAttempt.intValue + 1
                                ctx.getString(R.string.themes_share_terms_changed)
                            }
                            "forbidden" ->
                                ctx.getString(
                                    if (isUpdate) {
                                        // This is true only when a listing exists and is not
                                        // hidden. A null listing or hidden = true picks the
                                        // removed-theme message.
                                        if (listed.value?.hidden ==
                                            false
                                        ) {
                                            R.string.themes_share_forbidden
                                        } else {
                                            R.string.themes_share_forbidden_removed
                                        }
                                    } else {
                                        // A first-time share always gets the plain forbidden
                                        // message, whatever the listing holds.
                                        R.string.themes_share_forbidden
                                    },
                                )
                            else -> communityErrorText(ctx, ex)
                        }
                    // This line is reached only on failure.
                    error.value = message
                }
            }
        },
        modifier = lay,
        enabled = canSubmit,
        content = {
            if (sending.value) {
                // The spinner and its 8 dp gap show only while sending, placed before the label.
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.0.dp))
            }
            Text(
                text =
                    stringResource(
                        if (isUpdate) R.string.themes_share_update else R.string.themes_share,
                    ),
            )
        },
    )
}
