/*
 * Wraps an event callback so it only runs after casting each event to LibraryInstallStatusChanged;
 * other event types throw ClassCastException.
 */
package app.jalmetra.ui.screen.library.appscreen

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class GameDisplayInfoLibraryInstallListener(private val listener: (Event<*>) -> Unit) : (Event<*>) -> Unit {
    override fun invoke(event: Event<*>) {
        listener.invoke(event as AndroidEvent.LibraryInstallStatusChanged)
    }
}
