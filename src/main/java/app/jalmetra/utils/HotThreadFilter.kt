package app.jalmetra.utils

import java.util.Locale

/**
 * Picks a per-game "hot thread" from per-thread CPU tick samples,
 * skipping Android UI / driver threads outside the game's process and
 * wine / audio helper threads.
 *
 * The filter biases toward the game's main thread (`tid == gamePid`),
 * then picks the remaining thread whose cumulative CPU ticks lead.
 */
object HotThreadFilter {

    class Candidate(val pid: Int, val tid: Int, val name: String, val totalTicks: Long)

    /**
     * Fraction of [pick]'s top cumulative-tick winner that the main
     * thread must reach to be preferred over it.
     */
    const val MAIN_PREFERENCE_SHARE = 0.9

    /**
     * Lowercased thread-name prefixes of Android UI / driver threads.
     */
    private val androidUiPrefixes = listOf("renderthread", "hwuitask", "glthread")

    /**
     * Lowercased thread-name prefixes of wine-internal, audio and
     * binder helper threads.
     */
    private val helperPrefixes = listOf("wineserver", "wine", "dxvk-", "audiotrack",
        "aaudio", "binder")

    fun excluded(c: Candidate, gamePid: Int): Boolean {
        // Locale.US keeps prefix matching independent of the device locale, such as Turkish
        // dotted-I casing.
        val n = c.name.lowercase(Locale.US)
        // Android UI / driver threads are only excluded when they are
        // outside the game's process.
        if (androidUiPrefixes.any { n.startsWith(it) }) return c.pid != gamePid
        // The game's main thread is never excluded.
        if (c.pid == gamePid && c.tid == gamePid) return false
        // Any other thread named "main" or matching a helper prefix is excluded.
        return n == "main" || helperPrefixes.any { n.startsWith(it) }
    }

    /**
     * Pick the hot thread among [candidates], preferring the game's
     * main thread (`tid == gamePid`) when it has ≥ [MAIN_PREFERENCE_SHARE]
     * of the top winner's cumulative ticks. Returns null
     * when the list has no eligible candidate.
     */
    fun pick(candidates: Collection<Candidate>, gamePid: Int): Candidate? {
        // Only game-process threads pass here, so Android UI threads that reach the later steps
        // are always in-process and stay eligible.
        val eligible = candidates.filter { it.pid == gamePid && !excluded(it, gamePid) }
        // Empty or fully excluded input yields null; on tied ticks the first such candidate wins.
        val top = eligible.maxByOrNull { it.totalTicks } ?: return null
        val main = eligible.firstOrNull { it.tid == gamePid } ?: return top
        if (main === top) return main
        // With top at 1000 ticks, a main thread at 900 is preferred and one at 899 is not; the
        // product is a Double, so it cannot overflow Long.
        return if (main.totalTicks >= top.totalTicks * MAIN_PREFERENCE_SHARE) {
            main
        } else {
            top
        }
    }
}
