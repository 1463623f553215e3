package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField

/**
 * The class keeps no state of its own; each field is shared with its creator, and writes here
 * recompose anything else that reads those states.
 */
private class ReportThemeDialogContent(
    private val error: MutableState<String?>,
    private val details: MutableState<String>,
    private val reason: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val scroll = rememberScrollState()
        // Bring a newly shown error message into view.
        LaunchedEffect(error.value) {
            // The effect restarts whenever error.value changes; scrolling to maxValue reaches the
            // end of the column, where the error text sits. Setting error back to null triggers no
            // scroll.
            if (error.value != null) scroll.animateScrollTo(scroll.maxValue)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Reason picker — inline radio rows.
            Column(modifier = Modifier.selectableGroup()) {
                // Each REPORT_REASONS entry pairs the key stored in reason.value with a string
                // resource for its label, and the entry order sets the row order.
                for ((key, labelRes) in REPORT_REASONS) {
                    // The whole row is the click target, so tapping the label also selects the
                    // reason; selectableGroup on the parent lets accessibility services treat the
                    // rows as one radio group.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusOutline(shape = RoundedCornerShape(8.dp))
                            .selectable(
                                selected = reason.value == key,
                                enabled = !sending.value,
                                role = Role.RadioButton,
                                onClick = { reason.value = key },
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the row's selectable modifier already handles
                        // the click, which keeps a single touch target per row.
                        RadioButton(
                            selected = reason.value == key,
                            onClick = null,
                            enabled = !sending.value,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(labelRes),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            if (reason.value == "copyright") {
                Text(
                    text = stringResource(R.string.themes_community_report_copyright_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                CopyrightPolicyButton()
            }
            // Input is stored in details.value exactly as typed; minLines and maxLines only bound
            // the field's visible height, not the text length.
            NoExtractOutlinedTextField(
                value = details.value,
                onValueChange = { details.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending.value,
                label = { Text(stringResource(R.string.themes_community_report_details)) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 4,
                minLines = 2,
            )
            // error holds text ready to show, and null means no error row is drawn.
            error.value?.let { err ->
                Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
