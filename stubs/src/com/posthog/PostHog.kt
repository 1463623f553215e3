// Stand-in for the PostHog analytics SDK: nothing is sent anywhere. Captured events are kept in
// memory (the last 100), so what the app would report can be looked at.
package com.posthog

object PostHog {
    data class Event(val event: String, val properties: Map<String, Any?>?)

    private val events = ArrayDeque<Event>()

    fun capture(event: String, properties: Map<String, Any?>? = null) {
        synchronized(events) {
            events.addLast(Event(event, properties))
            if (events.size > 100) events.removeFirst()
        }
    }

    fun captured(): List<Event> = synchronized(events) { events.toList() }
}
