/*
 * Shows a pan action picker that sets what a three-finger drag does, stored in a shared gesture
 * config state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.data.TouchGestureConfig

internal class ThreeFingerDragRow(private val config: MutableState<TouchGestureConfig>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each choice writes back a copy that changes only threeFingerDragAction.
        PanActionPicker(
            currentAction = config.value.threeFingerDragAction,
            onActionChange = { config.value = config.value.copy(threeFingerDragAction = it) },
        )
    }
}
