/*
 * Checks the event dispatcher's listener lifecycle. A listener added with on gets only events of
 * its own type, and only until off removes it. A listener added with once runs for a single event.
 */
package app.jalmetra.events

import app.jalmetra.PluviaApp
import org.junit.Assert.assertEquals
import org.junit.Test

class EventDispatcherTest {
    @Test
    fun anEmittedEventReachesItsListenerUntilOff() {
        val seen = mutableListOf<String>()
        val listener: (AndroidEvent.SetBootingSplashText) -> Unit = { seen += it.text }
        PluviaApp.events.on<AndroidEvent.SetBootingSplashText>(listener)
        PluviaApp.events.emit(AndroidEvent.SetBootingSplashText("one"))
        // ClearBootingSplash is a different event type, so the listener never sees it.
        PluviaApp.events.emit(AndroidEvent.ClearBootingSplash)
        PluviaApp.events.off<AndroidEvent.SetBootingSplashText>(listener)
        PluviaApp.events.emit(AndroidEvent.SetBootingSplashText("two"))
        assertEquals(listOf("one"), seen)
    }

    @Test
    fun aOnceListenerRunsForTheNextEventOnly() {
        // A dispatcher of its own, so the once listener never touches the app-wide one.
        val dispatcher = EventDispatcher()
        var runs = 0
        dispatcher.once<AndroidEvent.GamescopeGameContent, Unit> { runs++ }
        dispatcher.emit(AndroidEvent.GamescopeGameContent)
        dispatcher.emit(AndroidEvent.GamescopeGameContent)
        assertEquals(1, runs)
    }
}
