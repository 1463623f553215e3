/*
 * Compose dispose handle that unregisters an NXM receiver registration when the effect leaves, and
 * does nothing when the registration is null.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.DisposableEffectResult
import app.jalmetra.mods.NexusNxmReceiverRegistration

internal class NexusNxmReceiverDisposable(
    private val registration: NexusNxmReceiverRegistration?,
) : DisposableEffectResult {
    override fun dispose() {
        registration?.unregister()
    }
}
