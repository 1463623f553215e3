/*
 * Draws one trigger's row in the binding editor, with the TriggerSide supplying the label, the
 * trigger settings and the button source.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import app.jalmetra.steamcontroller.ScEditableProfile

internal class TriggerBindingRow(
    private val side: TriggerSide,
    private val profile: ScEditableProfile,
    private val open: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The summary combines the trigger settings read through side.get with the profile.buttons
        // entry found under the name of side.clickSource, so it also reflects what the trigger's
        // full click is bound to.
        DetailRow(
            label = side.label,
            summary = summarizeTrigger(
                side = side.get(profile = profile),
                fullClick = profile.buttons[side.clickSource.name],
            ),
            onOpen = open,
        )
    }
}
