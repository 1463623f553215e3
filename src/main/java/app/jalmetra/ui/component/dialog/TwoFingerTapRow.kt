/*
 * Shows the two-finger tap action picker and stores each choice in the shared config by copying
 * it, so the other gesture settings stay unchanged.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

internal class TwoFingerTapRow(
    private val showHtml5Extras: Boolean,
    private val config: MutableState<TouchGestureConfig>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        TapHoldActionPicker(
            currentAction = config.value.twoFingerTapAction,
            onActionChange = { config.value = config.value.copy(twoFingerTapAction = it) },
            showHtml5Extras = showHtml5Extras,
        )
    }
}
