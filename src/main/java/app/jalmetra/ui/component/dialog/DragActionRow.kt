/*
 * Shows the drag action picker in a column and writes each chosen pan action back into the shared
 * gesture config state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

internal class DragActionRow(
    private val config: MutableState<TouchGestureConfig>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        PanActionPicker(
            currentAction = config.value.dragAction,
            onActionChange = { config.value = config.value.copy(dragAction = it) },
        )
    }
}
