/*
 * Lays out the two-finger hold settings: an action picker, a mouse behavior picker that is given
 * the chosen action, and a delay field. Each control writes its own field back into the shared
 * config state by copying it.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

internal class TwoFingerHoldRow(
    private val showHtml5Extras: Boolean,
    private val config: MutableState<TouchGestureConfig>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        // Read once, so that the action picker and the behavior picker see the same action in this
        // composition.
        val holdAction = config.value.twoFingerHoldAction
        TapHoldActionPicker(
            currentAction = holdAction,
            onActionChange = { config.value = config.value.copy(twoFingerHoldAction = it) },
            showHtml5Extras = showHtml5Extras,
        )
        MouseHoldBehaviorPicker(
            action = holdAction,
            behavior = config.value.twoFingerHoldMouseBehavior,
            onBehaviorChange = { config.value = config.value.copy(twoFingerHoldMouseBehavior = it) },
        )
        DelayTextField(
            label = stringResource(R.string.gesture_two_finger_hold_delay),
            value = config.value.twoFingerHoldDelay,
            onValueChange = { config.value = config.value.copy(twoFingerHoldDelay = it) },
            range = 0..5000,
        )
    }
}
