/*
 * Renders a prompt for when no control is assigned to the gyro: a bold message above a button
 * that, when clicked, passes the normalized form of the shared settings state to a caller-supplied
 * callback. The class keeps no state of its own; the caller owns both the settings state and the
 * callback.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import app.jalmetra.ui.component.RingTextButton

/** Gesture block content shown while no control is assigned to the gyro. */
internal class GyroNotAssignedContent(
    private val onAssignControl: (GyroSettings) -> Unit,
    private val configState: MutableState<GyroSettings>,
) {
    /**
     * Calling the instance like a function draws the content, so it must be invoked from a
     * composable context.
     */
    @Composable
    operator fun invoke(
        gestureBlockScope: ColumnScope,
    ) {
        // Top arrangement and start alignment stack the message and button left-aligned inside the
        // 16 by 10 dp inset.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(R.string.gyro_control_not_assigned), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            // The lambda reads the state when clicked rather than during composition, so it uses
            // whatever settings value is current at that moment.
            RingTextButton(onClick = {
                // Hands the current settings, normalized, to the caller for assignment
                onAssignControl.invoke(configState.value.normalized())
            }, modifier = Modifier.padding(top = 2.dp)) {
                // The button label comes from a string resource.
                Text(text = stringResource(R.string.gyro_assign_control))
            }
        }
    }
}
