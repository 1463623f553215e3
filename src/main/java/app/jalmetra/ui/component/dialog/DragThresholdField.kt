/*
 * Renders a numeric field for the drag threshold of button look-through in a shared shooter mode
 * config and writes each edit back into that state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig

@Composable
private fun ColumnScope.DragThresholdField(config: MutableState<ShooterModeConfig>) {
    DelayTextField(
        title = stringResource(R.string.button_drag_threshold),
        value = config.value.buttonLookThroughDragThreshold,
        limits = 0..64,
    ) {
        // The whole config is replaced by a copy, so every other setting keeps its current value.
        config.value = config.value.copy(buttonLookThroughDragThreshold = it)
    }
}
