/*
 * Forwards each event to a generic handler after casting it to a back-press event, so any other
 * event type throws ClassCastException.
 */
package app.jalmetra.html5.host

import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.Event

class BackPressedListener(private val listener: (Event<*>) -> Unit) : (Event<*>) -> Unit {
    override fun invoke(event: Event<*>) = listener(event as AndroidEvent.BackPressed)
}
