/*
 * Captures a profile and the chosen sections. When invoked, it calls
 * ControlProfileService.updateFromCurrent with them and returns the profile the service gives
 * back.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager

internal class UpdateProfileCall(
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val sections: Set<ControlProfileSection>,
) : () -> ControlsProfile {
    /**
     * Exceptions thrown by the service are not caught here and reach the invoker.
     */
    override operator fun invoke(): ControlsProfile =
        ControlProfileService.updateFromCurrent(context, container, manager, profile, sections)
}
