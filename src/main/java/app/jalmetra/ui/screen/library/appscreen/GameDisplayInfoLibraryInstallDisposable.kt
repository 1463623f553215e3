/*
 * Unregisters an install-status listener from the app's event dispatcher when the surrounding
 * Compose disposable effect ends.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.runtime.DisposableEffectResult
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class GameDisplayInfoLibraryInstallDisposable(private val installListener: (Event<*>) -> Unit) : DisposableEffectResult {
    /**
     * Removal is by equality, so this must hold the same instance that was registered; a missing
     * listener list is skipped.
     */
    override fun dispose() {
        // Unregister the install listener from the dispatcher
        PluviaApp.events.listeners[AndroidEvent.LibraryInstallStatusChanged::class]?.removeIf { it == installListener }
    }
}
