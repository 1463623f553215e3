package app.jalmetra.events

/** Something posted on the app's event bus ([app.jalmetra.PluviaApp.events]); [T] is what a listener answers. */
interface Event<T>
