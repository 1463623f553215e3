package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.data.TouchGestureConfig.Companion.ACTION_LEFT_CLICK
import app.jalmetra.data.TouchGestureConfig.Companion.ACTION_MIDDLE_CLICK
import app.jalmetra.data.TouchGestureConfig.Companion.ACTION_RIGHT_CLICK
import app.jalmetra.data.TouchGestureConfig.Companion.ACTION_TOUCH
import app.jalmetra.data.TouchGestureConfig.Companion.BEHAVIOR_CLICK
import app.jalmetra.data.TouchGestureConfig.Companion.BEHAVIOR_HOLD
import app.jalmetra.data.TouchGestureConfig.Companion.MOUSE_BUTTON_ACTIONS
import app.jalmetra.data.TouchGestureConfig.Companion.PAN_ACTIONS
import app.jalmetra.data.TouchGestureConfig.Companion.PAN_DRAG
import app.jalmetra.data.TouchGestureConfig.Companion.PAN_MOVE_CURSOR
import app.jalmetra.data.TouchGestureConfig.Companion.PAN_SCROLL
import app.jalmetra.data.TouchGestureConfig.Companion.TAP_HOLD_ACTIONS
import app.jalmetra.data.TouchGestureConfig.Companion.ZOOM_WHEEL
import app.jalmetra.ui.component.PluviaSwitch
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.settingsTileColorsAlt

/**
 * The touch gesture settings, full screen: edits a copy of [config] and hands it to [onSave].
 * [showHtml5Extras] offers what only an HTML5 page can do with a touch.
 */
@Composable
fun TouchGestureDialog(
    visible: Boolean,
    config: TouchGestureConfig,
    showHtml5Extras: Boolean,
    onDismiss: () -> Unit,
    onSave: (TouchGestureConfig) -> Unit,
) {
    if (!visible) return
    val state = remember(config) { mutableStateOf(config) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = { TouchGestureDialogContent(onDismiss = onDismiss, onSave = onSave, config = state)() },
            content = { TouchGestureSettingsContent(showHtml5Extras = showHtml5Extras, config = state)(it) },
        )
    }
}

/** The top bar's back icon. */
internal class NavigationIcon(private val onDismiss: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.close))
        }
    }
}

/** A gesture with its switch; the row opens [content] (its tip and its editors) below it. */
@Composable
internal fun GestureRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    var open by rememberSaveable { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = { PluviaSwitch(checked = enabled, onCheckedChange = onEnabledChange) },
        colors = settingsTileColorsAlt(),
        modifier = Modifier.ringClickable { open = !open },
    )
    if (open) Column(Modifier.padding(start = 16.dp), content = content)
}

/** A line of advice under a gesture. */
@Composable
internal fun QuickTipRow(text: @Composable () -> String) {
    Text(text(), style = MaterialTheme.typography.bodySmall, color = Color.Gray, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
}

/** A whole number within [range]; what lies outside it is not passed on. */
@Composable
internal fun DelayTextField(label: String, value: Int, range: IntRange, onValueChange: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            text = typed
            typed.toIntOrNull()?.takeIf { it in range }?.let(onValueChange)
        },
        label = { Text(label) },
        singleLine = true,
        isError = text.toIntOrNull()?.let { it in range } != true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

@Composable
private fun ActionPicker(title: Int, actions: List<String>, current: String, label: @Composable (String) -> String, onChange: (String) -> Unit) =
    SettingsDropdownBlock(stringResource(title), null, current, actions, actions.map { label(it) }, onChange)

@Composable
internal fun TapHoldActionPicker(currentAction: String, onActionChange: (String) -> Unit, showHtml5Extras: Boolean) =
    ActionPicker(R.string.gesture_action, if (showHtml5Extras) TAP_HOLD_ACTIONS + ACTION_TOUCH else TAP_HOLD_ACTIONS, currentAction, { tapHoldActionLabel(it) }, onActionChange)

@Composable
internal fun PanActionPicker(currentAction: String, onActionChange: (String) -> Unit) =
    ActionPicker(R.string.gesture_action, PAN_ACTIONS, currentAction, { panActionLabel(it) }, onActionChange)

@Composable
internal fun MouseButtonActionPicker(action: String, onActionChange: (String) -> Unit) =
    ActionPicker(R.string.gesture_mouse_button, MOUSE_BUTTON_ACTIONS, action, { tapHoldActionLabel(it) }, onActionChange)

/** Whether a held gesture clicks once or keeps the button down; only a mouse button has either. */
@Composable
internal fun MouseHoldBehaviorPicker(action: String, behavior: String, onBehaviorChange: (String) -> Unit) {
    if (action !in MOUSE_BUTTON_ACTIONS) return
    ActionPicker(R.string.gesture_hold_behavior, listOf(BEHAVIOR_CLICK, BEHAVIOR_HOLD), behavior, { mouseHoldBehaviorLabel(it) }, onBehaviorChange)
}

@Composable
internal fun tapHoldActionLabel(action: String): String = stringResource(
    when (action) {
        ACTION_LEFT_CLICK -> R.string.gesture_action_left_click
        ACTION_RIGHT_CLICK -> R.string.gesture_action_right_click
        ACTION_MIDDLE_CLICK -> R.string.gesture_action_middle_click
        ACTION_TOUCH -> R.string.gesture_action_touch
        else -> R.string.gesture_action_none
    },
)

@Composable
internal fun panActionLabel(action: String): String = stringResource(
    when (action) {
        PAN_MOVE_CURSOR -> R.string.gesture_pan_move_cursor
        PAN_DRAG -> R.string.gesture_pan_drag
        PAN_SCROLL -> R.string.gesture_pan_scroll
        else -> R.string.gesture_action_none
    },
)

@Composable
internal fun zoomActionLabel(action: String): String =
    stringResource(if (action == ZOOM_WHEEL) R.string.gesture_zoom_wheel else R.string.gesture_action_none)

@Composable
private fun mouseHoldBehaviorLabel(behavior: String): String =
    stringResource(if (behavior == BEHAVIOR_HOLD) R.string.gesture_behavior_hold else R.string.gesture_behavior_click)

/** A held gesture's action, and for a mouse button whether it clicks or holds. */
@Composable
internal fun holdGestureSubtitle(action: String, behavior: String): String =
    if (action in MOUSE_BUTTON_ACTIONS) "${tapHoldActionLabel(action)} · ${mouseHoldBehaviorLabel(behavior)}" else tapHoldActionLabel(action)

@Composable
internal fun mouseDragMovementModeLabel(mode: String): String =
    stringResource(if (mode == "relative") R.string.gesture_movement_relative else R.string.gesture_movement_absolute)
