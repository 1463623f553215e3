/*
 * Shows a mouse button picker for the action held while touching, backed by a shared gesture
 * config state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.data.TouchGestureConfig

internal class HoldMouseButtonRow(private val config: MutableState<TouchGestureConfig>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each choice writes back a copy that changes only holdMouseButtonWhileTouchingAction.
        MouseButtonActionPicker(
            action = config.value.holdMouseButtonWhileTouchingAction,
            onActionChange = { config.value = config.value.copy(holdMouseButtonWhileTouchingAction = it) },
        )
    }
}
