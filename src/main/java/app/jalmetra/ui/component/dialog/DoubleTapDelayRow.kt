/*
 * Shows one delay field for the double-tap delay that lives in a shared gesture config state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

internal class DoubleTapDelayRow(private val config: MutableState<TouchGestureConfig>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each edit writes back a copy that changes only doubleTapDelay, so the other gesture
        // settings stay as they were; the field's range is 0 to 5000.
        DelayTextField(
            label = stringResource(R.string.gesture_double_tap_delay),
            value = config.value.doubleTapDelay,
            range = 0..5000,
            onValueChange = { config.value = config.value.copy(doubleTapDelay = it) },
        )
    }
}
