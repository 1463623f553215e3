package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.settings.SettingsSwitch
import kotlin.math.roundToInt

/**
 * The focus ring on a control that has no interaction source of its own to hand over: follows the
 * focus of the element it decorates. [keyboardOnly] hides the ring while the user is touching.
 */
@Composable
fun Modifier.focusOutline(shape: Shape, keyboardOnly: Boolean = true): Modifier {
    val source = remember { MutableInteractionSource() }
    val held = remember { arrayOfNulls<FocusInteraction.Focus>(1) }
    return onFocusChanged { state ->
        val focus = held[0]
        if (state.isFocused && focus == null) {
            held[0] = FocusInteraction.Focus().also { source.tryEmit(it) }
        } else if (!state.isFocused && focus != null) {
            source.tryEmit(FocusInteraction.Unfocus(focus))
            held[0] = null
        }
    }.focusRing(source, shape, keyboardOnly = keyboardOnly)
}

/** Fills the space left and centres [content] in it (empty, loading and error states). */
@Composable
internal fun CenteredBox(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center, content = content)
}

/** A row's main action: a spinner while [running], [doneLabel] (disabled) once done, else [label]. */
@Composable
internal fun RowActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    running: Boolean = false,
    doneLabel: String? = null,
) {
    Button(
        onClick = onClick,
        enabled = !running && doneLabel == null,
        modifier = modifier.focusOutline(CircleShape),
    ) {
        if (running) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else Text(doneLabel ?: label)
    }
}

/** [value] in 0..1 as a whole percentage, e.g. "70%". */
internal fun percentText(value: Float): String = "${(value * 100).roundToInt()}%"

@Composable
internal fun SoundSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    SettingsSwitch(title = { Text(title) }, subtitle = { Text(subtitle) }, state = checked, onCheckedChange = onCheckedChange)
}

/** One choice in a sound pack list; [checked] marks the active one. */
@Composable
internal fun SoundPackRow(
    title: String,
    detail: String?,
    checked: Boolean,
    onSelect: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = detail?.let { { Text(it) } },
        leadingContent = { RadioButton(selected = checked, onClick = null) },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .selectable(selected = checked, onClick = onSelect),
    )
}

@Composable
internal fun SoundHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
