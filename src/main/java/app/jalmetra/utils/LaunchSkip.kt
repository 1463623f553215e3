package app.jalmetra.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The wait before a launch that the user may skip (a pre-launch compile or shader download): the
 * waiting code offers it with the flag that marks it skipped, and withdraws it when the wait ends.
 */
object LaunchSkip {
    private class Offer(val flag: AtomicBoolean, val onSkip: () -> Unit)

    private val current = AtomicReference<Offer?>(null)

    fun offer(flag: AtomicBoolean, onSkip: () -> Unit) {
        current.set(Offer(flag, onSkip))
    }

    /** Withdraws the offer [flag] made; a newer offer stays. */
    fun withdraw(flag: AtomicBoolean) {
        current.updateAndGet { if (it?.flag === flag) null else it }
    }

    /** Skips the wait on offer, if any; whether there was one. */
    fun skip(): Boolean {
        val offer = current.getAndSet(null) ?: return false
        offer.onSkip()
        return true
    }
}
