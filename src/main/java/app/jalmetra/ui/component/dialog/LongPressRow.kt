/*
 * Lays out three controls in order inside a column: action picker, behavior picker and delay
 * field. Each reads from and writes back to one shared gesture config state through copy, so every
 * edit changes only its own field.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

/**
 * Long press action, mouse hold behavior for that action, and long press delay.
 */
internal class LongPressRow(
    private val showHtml5Extras: Boolean,
    private val config: MutableState<TouchGestureConfig>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val longPressAction = config.value.longPressAction
        // showHtml5Extras comes from the constructor and is passed to the picker unchanged.
        TapHoldActionPicker(
            currentAction = longPressAction,
            onActionChange = { config.value = config.value.copy(longPressAction = it) },
            showHtml5Extras = showHtml5Extras,
        )

        // Gets the current long press action along with the behavior, so this picker can depend on
        // which action is chosen.
        MouseHoldBehaviorPicker(
            action = config.value.longPressAction,
            behavior = config.value.longPressMouseBehavior,
            onBehaviorChange = { config.value = config.value.copy(longPressMouseBehavior = it) },
        )

        // Uses the same 0 to 5000 range as the double-tap delay field.
        DelayTextField(
            label = stringResource(R.string.gesture_long_press_delay),
            value = config.value.longPressDelay,
            range = 0..5000,
            onValueChange = { config.value = config.value.copy(longPressDelay = it) },
        )
    }
}
