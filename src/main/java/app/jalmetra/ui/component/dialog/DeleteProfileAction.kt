/*
 * Stores its profile into the given state when invoked; it deletes nothing itself, and invoking it
 * again just writes the same profile.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import com.winlator.inputcontrols.ControlsProfile

internal class DeleteProfileAction(
    private val profile: ControlsProfile,
    private val deleteProfileState: MutableState<ControlsProfile?>,
) : () -> Unit {
    override fun invoke() {
        deleteProfileState.value = profile
    }
}
