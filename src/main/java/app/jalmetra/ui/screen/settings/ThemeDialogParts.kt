/*
 * Small composables and helpers shared by the theme dialogs' tabs. The colour picker keeps hue,
 * saturation, brightness and alpha as four float states, seeded from the option's ARGB. Every
 * composition rebuilds the ARGB from them, and refreshHex turns the same four values into the hex
 * text, so both values are derived from the slider states. Buttons that have no interaction source
 * of their own get the shared focus ring through focusOutline, which turns focus changes into
 * FocusInteraction events on a source it owns.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.theme.CssValues
import app.jalmetra.theme.Rgba
import app.jalmetra.theme.ThemeOption
import app.jalmetra.ui.theme.MenuColorScope
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedAlertDialog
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
    // The source and the held slot are remembered, so they outlive recompositions and stay paired
    // with the ring they feed.
    val source = remember { MutableInteractionSource() }
    val held = remember { arrayOfNulls<FocusInteraction.Focus>(1) }
    // onFocusChanged can report the same state more than once. Checking held[0] keeps at most one
    // Focus outstanding and gives each Unfocus the exact Focus object it ends. A plain array is
    // used instead of Compose state so that storing the interaction does not recompose.
    return onFocusChanged { state ->
        val focus = held[0]
        if (state.isFocused && focus == null) {
            // `also` emits the very object that is stored, which the later Unfocus must reference.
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
    // This is meant for a scaffold body or tab page: it fills the available size and keeps 16 dp
    // clear of the edges.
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
    // The button is enabled only when neither running nor done. While running, the spinner
    // replaces the text even if doneLabel is set.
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
    trailing: (@Composable () -> Unit)? = null,
) {
    // supportingContent and trailingContent are null when their inputs are null, so ListItem
    // leaves those slots out. The radio's onClick is null, so a tap anywhere on the row, including
    // the radio, goes to selectable and calls onSelect. The focusRequester is attached before
    // selectable, so a caller can move focus onto the row.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = detail?.let { { Text(it) } },
        leadingContent = { RadioButton(selected = checked, onClick = null) },
        trailingContent = trailing?.let { { Row { it() } } },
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

/** A labelled slider of the colour picker. */
@Composable
internal fun ColorSliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.bodySmall)
        // The slider reports raw values within range; any clamping or conversion is up to
        // onChange.
        Slider(value = value, onValueChange = onChange, valueRange = range, colors = PluviaTheme.sliderColors())
    }
}

/** A `#rrggbb` or `#rrggbbaa` entry (the theme CSS form) as an ARGB value; null when malformed. */
internal fun parseHex(text: String): Long? =
    text.trim().takeIf { it.startsWith("#") }?.let { CssValues.parseColor(it) }?.toArgb()?.toLong()?.and(0xFFFFFFFFL)

/** Rewrites this hex text from the picker's alpha and HSV sliders. */
internal fun MutableState<String>.refreshHex(
    alpha: MutableFloatState,
    hue: MutableFloatState,
    saturation: MutableFloatState,
    brightness: MutableFloatState,
) {
    // This HSVToColor overload returns an opaque colour, so alpha is added separately. RGB goes in
    // as 0–255 and alpha as the 0..1 slider value. For example, hue 0, saturation 1, brightness 1
    // and alpha 0.5 give 255, 0, 0 and 0.5.
    val rgb = android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue))
    value = Rgba(
        android.graphics.Color.red(rgb).toDouble(),
        android.graphics.Color.green(rgb).toDouble(),
        android.graphics.Color.blue(rgb).toDouble(),
        alpha.floatValue.toDouble(),
    ).toHex()
}

/** Edits one colour option of a theme; [onConfirm] gets the chosen ARGB. */
@Composable
internal fun ColorPickerDialog(option: ThemeOption.Color, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    // All picker states are keyed by option.key. If the option changes while the dialog stays
    // shown, they are seeded again from the new option's ARGB.
    val hsv = remember(option.key) { FloatArray(3).also { android.graphics.Color.colorToHSV(option.argb, it) } }
    val hue = remember(option.key) { mutableFloatStateOf(hsv[0]) }
    val saturation = remember(option.key) { mutableFloatStateOf(hsv[1]) }
    val brightness = remember(option.key) { mutableFloatStateOf(hsv[2]) }
    // Alpha is stored as 0..1, e.g. 0x80 / 255f ≈ 0.502.
    val alpha = remember(option.key) { mutableFloatStateOf(android.graphics.Color.alpha(option.argb) / 255f) }
    // The hex text is seeded from the sliders rather than from option.argb, so it starts in the
    // same form refreshHex writes later.
    val hex = remember(option.key) { mutableStateOf("").apply { refreshHex(alpha, hue, saturation, brightness) } }
    // This is recomputed on every composition from the current states. Alpha goes back to 0..255
    // by rounding, e.g. 0.502 × 255 ≈ 128.
    val argb = android.graphics.Color.HSVToColor(
        (alpha.floatValue * 255).roundToInt(),
        floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue),
    )
    // The body is rebuilt every composition with the fresh argb and the same state objects this
    // function reads.
    val body = ColorPickerDialogLambda4(argb, hue, alpha, saturation, brightness, hex)
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = { onConfirm(argb) }) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.themes_cancel)) } },
            title = { Text(option.label) },
            text = { body() },
        )
    }
}
