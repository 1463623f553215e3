/*
 * Puts one check button in the top bar's action row, and clicking it passes the current config
 * value to onSave.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.component.RingIconButton

internal class TouchGestureTopBarActions(
    private val onSave: (TouchGestureConfig) -> Unit,
    private val config: MutableState<TouchGestureConfig>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        RingIconButton(
            onClick = { onSave(config.value) },
        ) {
            Icon(imageVector = Icons.Default.Check, contentDescription = null)
        }
    }
}
