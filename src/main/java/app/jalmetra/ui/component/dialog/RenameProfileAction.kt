/*
 * Stores its profile into the given state when invoked; it renames nothing itself.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import com.winlator.inputcontrols.ControlsProfile

internal class RenameProfileAction(
    private val profile: ControlsProfile,
    private val renameProfileState: MutableState<ControlsProfile?>,
) : () -> Unit {
    override fun invoke() {
        renameProfileState.value = profile
    }
}
