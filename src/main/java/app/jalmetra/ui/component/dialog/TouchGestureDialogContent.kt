/*
 * Builds the dialog's centered top bar with a title, a navigation icon that calls onDismiss, and
 * an action button that hands the shared config to onSave. The config state only passes through
 * here, and the actions read it when saving.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

internal class TouchGestureDialogContent(
    private val onDismiss: () -> Unit,
    private val onSave: (TouchGestureConfig) -> Unit,
    private val config: MutableState<TouchGestureConfig>,
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(
    ) {
        // NavigationIcon and the actions are objects that act as composable lambdas; the app bar
        // slots call them.
        CenterAlignedTopAppBar(
            title = { Text(text = stringResource(R.string.touch_gestures_title)) },
            navigationIcon = { NavigationIcon(onDismiss = onDismiss)() },
            actions = { TouchGestureTopBarActions(onSave = onSave, config = config)(this) },
        )
    }
}
