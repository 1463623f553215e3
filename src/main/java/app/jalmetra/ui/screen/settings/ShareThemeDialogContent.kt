/*
 * Renders the share-theme form as a composable object whose fields are MutableState handles owned
 * by the caller, so every edit writes straight back into the caller's state and every read here
 * triggers recomposition when it changes. Text fields, the terms checkbox and buttons read
 * `sending` and lock while a submission runs. The terms area picks exactly one of three states in
 * a fixed priority. Retry and "view terms" only flip shared state (`termsAttempt`, `showTerms`);
 * loading terms and submitting happen elsewhere. Whenever `error` changes, an effect calls
 * `scrollToError` with this column's scroll state.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField

/**
 * Content of the share-theme dialog: name, description and author fields, the
 * community terms agreement (or its loading / error state) and the current error.
 */
private class ShareThemeDialogContent(
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val description: androidx.compose.runtime.MutableState<String>,
    private val author: androidx.compose.runtime.MutableState<String>,
    private val rights: androidx.compose.runtime.MutableState<Boolean>,
    private val termsFocus: FocusRequester,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val terms: androidx.compose.runtime.MutableState<app.jalmetra.theme.CommunityTerms?>,
    private val showTerms: androidx.compose.runtime.MutableState<Boolean>,
    private val termsError: androidx.compose.runtime.MutableState<String?>,
    private val termsAttempt: androidx.compose.runtime.MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The remembered scroll state keeps the position across recompositions, and the same
        // instance drives `verticalScroll` below, so `scrollToError` acts on this column.
        val scroll = rememberScrollState()

        // Keyed on `error.value`, the effect restarts only when the message actually changes,
        // including when it becomes null; assigning an equal string again does not relaunch it.
        LaunchedEffect(error.value) {
            scrollToError(scroll, error)
        }

        // Vertical scrolling lets the three fields, the terms block and the error fit inside a
        // dialog of limited height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // `enabled = !sending.value` locks editing while a submission is in flight;
            // `ImeAction.Next` moves the keyboard to the following field.
            NoExtractOutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                enabled = !sending.value,
                singleLine = true,
                label = { Text("Theme Name") },
                placeholder = { Text("My Awesome Theme") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                ),
            )
            // Without `singleLine`, the description grows from two lines up to four.
            NoExtractOutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                enabled = !sending.value,
                label = { Text("Description (optional)") },
                maxLines = 4,
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            // As the last field, it uses `ImeAction.Done` rather than Next.
            NoExtractOutlinedTextField(
                value = author.value,
                onValueChange = { author.value = it },
                enabled = !sending.value,
                singleLine = true,
                label = { Text("Author (optional)") },
                supportingText = { Text("Shown with the shared theme") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
            )

            // Terms agreement: a checkbox once the terms are loaded, otherwise an
            // error with a retry button, or a loading row while they are fetched.
            val loadedTerms = terms.value
            // Branch order sets priority: once `terms` is non-null the checkbox shows even if a
            // stale `termsError` remains, and the spinner shows only when both are null.
            when {
                loadedTerms != null -> {
                    // The whole row is toggleable with `Role.Checkbox`, so tapping the agreement
                    // text also flips `rights` and accessibility services see one checkbox.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusOutline(shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                            .toggleable(
                                value = rights.value,
                                enabled = !sending.value,
                                role = Role.Checkbox,
                                onValueChange = { rights.value = it },
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Passing `onCheckedChange = null` leaves clicks to the row's
                        // `toggleable`, so a tap is handled once rather than by both the row and
                        // the checkbox.
                        Checkbox(
                            checked = rights.value,
                            onCheckedChange = null,
                            enabled = !sending.value,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The link callback only raises `showTerms`; showing the terms is left to
                        // whoever reads that flag.
                        app.jalmetra.ui.screen.settings.TermsAgreementText(
                            onClickTerms = { showTerms.value = true },
                        )
                    }
                    // Standalone button that opens the full terms.
                    TextButton(
                        onClick = { showTerms.value = true },
                        modifier = Modifier
                            .focusRequester(termsFocus)
                            .focusOutline(shape = CircleShape),
                    ) { Text("View the full community terms") }
                }

                // This branch is reached only while `terms` is still null.
                termsError.value != null -> {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // `termsError` is read from state again here, so the `?: ""` fallback
                        // gives the string resource a non-null argument even though the `when`
                        // already checked it.
                        Text(
                            text = stringResource(R.string.themes_share_terms_error, termsError.value ?: ""),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retry just increments the shared attempt counter; nothing in this class
                        // fetches terms, so it has an effect only if some other code observes
                        // `termsAttempt`.
                        TextButton(
                            onClick = { termsAttempt.intValue += 1 },
                            modifier = Modifier.focusOutline(
                                shape = CircleShape,
                            ),
                        ) { Text("Retry") }
                    }
                }

                else -> {
                    // This loading row appears while neither terms nor a terms error is set.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }

            // The general error sits last in the column, below the terms block; when it is null
            // nothing is drawn.
            error.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
