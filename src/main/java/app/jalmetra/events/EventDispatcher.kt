package app.jalmetra.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * The app's event bus: listeners register for an event class and get each event of that class
 * that is emitted, in registration order. A listener is removed by passing the same instance to
 * [off], so callers keep the lambda they registered.
 */
class EventDispatcher {
    val listeners: MutableMap<KClass<*>, MutableList<Function1<*, *>>> = ConcurrentHashMap()

    private val onceListeners: MutableSet<Function1<*, *>> = ConcurrentHashMap.newKeySet()

    @JvmName("onUnit")
    inline fun <reified E : Event<*>> on(noinline listener: (E) -> Unit) = add(E::class, listener)

    @JvmName("onBoolean")
    inline fun <reified E : Event<*>> on(noinline listener: (E) -> Boolean) = add(E::class, listener)

    inline fun <reified E : Event<*>, R> on(noinline listener: (E) -> R) = add(E::class, listener)

    /** Registers [listener] for the next [E] only. */
    inline fun <reified E : Event<*>, R> once(noinline listener: (E) -> R) = add(E::class, listener, once = true)

    @JvmName("offUnit")
    inline fun <reified E : Event<*>> off(noinline listener: (E) -> Unit) = remove(E::class, listener)

    @JvmName("offBoolean")
    inline fun <reified E : Event<*>> off(noinline listener: (E) -> Boolean) = remove(E::class, listener)

    inline fun <reified E : Event<*>, R> off(noinline listener: (E) -> R) = remove(E::class, listener)

    fun add(type: KClass<*>, listener: Function1<*, *>, once: Boolean = false) {
        if (once) onceListeners.add(listener)
        listeners.computeIfAbsent(type) { CopyOnWriteArrayList() }.add(listener)
    }

    fun remove(type: KClass<*>, listener: Function1<*, *>) {
        listeners[type]?.remove(listener)
        onceListeners.remove(listener)
    }

    /** Calls the listeners of [event]'s class and returns their answers. */
    fun emit(event: Event<*>): List<Any?> {
        val registered = listeners[event::class] ?: return emptyList()
        return registered.map { listener ->
            if (onceListeners.remove(listener)) registered.remove(listener)
            @Suppress("UNCHECKED_CAST")
            (listener as (Event<*>) -> Any?)(event)
        }
    }
}
