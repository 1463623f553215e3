package app.jalmetra.optimize

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Decides whether an optimization may replace what the user already has, and
 * which ladder value a relative move should land on.
 *
 * Values are compared as finite numbers when both sides parse, otherwise by their
 * position in the option's ladder. Null ladder entries never match anything.
 */
object OptimizeRelative {
    const val LESS = "less"
    const val MORE = "more"

    fun same(a: String, b: String): Boolean {
        val x = a.trim()
        val y = b.trim()
        // A text match is checked first, so non-numeric values still compare; numbers then match
        // across spellings such as "1" and "1.0".
        if (x.equals(y, ignoreCase = true)) return true
        val na = number(a)
        val nb = number(b)
        return na != null && nb != null && na == nb
    }

    /** The trimmed value as a finite number, or null. */
    private fun number(s: String): Double? = s.trim().toDoubleOrNull()?.takeIf { it.isFinite() }

    /** Index of the last occurrence of [value] in [ladder], or null. */
    fun stepOf(ladder: List<String?>, value: String): Int? {
        var found: Int? = null
        // Keeps overwriting, so the last matching index wins.
        for (i in ladder.indices) if (ladder[i]?.let { same(it, value) } == true) found = i
        return found
    }

    /**
     * True if [target] should replace [current]. Without a current value, ladder or
     * direction the target always applies. Numeric values are compared along
     * [lowerIs]; otherwise the target applies only if it sits earlier on [ladder]
     * than [current], or if either is not on the ladder at all.
     */
    fun shouldApply(current: String?, target: String, ladder: List<String?>?, lowerIs: String?): Boolean {
        if (current == null || ladder == null || lowerIs == null) return true
        val c = number(current)
        val t = number(target)
        if (c != null && t != null && (lowerIs == LESS || lowerIs == MORE)) {
            return if (lowerIs == LESS) t < c else t > c
        }
        // Equal values never count as a replacement.
        if (same(current, target)) return false
        val ic = stepOf(ladder, current) ?: return true
        val it = stepOf(ladder, target) ?: return true
        return it < ic
    }

    /**
     * True if stepping from [current] to [candidate] moves in the requested direction
     * ([down] = true → toward the [lowerIs] extreme) rather than away from it.
     *
     * If either value is not numeric, or the direction is unknown, the move is
     * allowed.
     */
    private fun moves(current: String, candidate: String, lowerIs: String?, down: Boolean): Boolean {
        val c = number(current) ?: return true
        val cand = number(candidate) ?: return true
        if (lowerIs != LESS && lowerIs != MORE) return true
        // With LESS and a downward move the candidate must be smaller; flipping either one flips
        // the comparison.
        return if ((lowerIs == LESS) == down) cand < c else cand > c
    }

    /**
     * Where [current] sits on the ladder, as an inclusive index span. Exact matches
     * give the span of their occurrences; a numeric value not on the ladder gives the
     * span of the nearest value on the [lowerIs] side; anything else gives null.
     */
    fun levelOf(current: String, ladder: List<String?>, lowerIs: String?): IntRange? {
        val exact = ladder.indices.filter { ladder[it]?.let { v -> same(v, current) } == true }
        if (exact.isNotEmpty()) return exact.first()..exact.last()
        val c = number(current) ?: return null
        if (lowerIs != LESS && lowerIs != MORE) return null
        val under = ladder.indices.lastOrNull { i ->
            ladder[i]?.let { number(it) }?.let { n -> if (lowerIs == LESS) n <= c else n >= c } == true
        } ?: return null
        val value = ladder[under]!!
        // The span starts at the first occurrence of that value, which may come before the match.
        val first = ladder.indices.first { ladder[it]?.let { v -> same(v, value) } == true }
        return first..under
    }

    /**
     * The ladder value that moves [current] by [down] steps, scaled to the current
     * position on the ladder. Positive [down] searches earlier entries, negative
     * later ones. Returns null when there is no move or no suitable candidate.
     */
    fun retarget(current: String?, target: String, ladder: List<String?>, lowerIs: String?, down: Int): String? {
        if (down == 0) return null
        // With no current value, only a downward move returns the target.
        if (current == null) return target.takeIf { down > 0 }
        // Off the ladder, fall back to the plain replacement check.
        val at = levelOf(current, ladder, lowerIs) ?: return target.takeIf { down > 0 && shouldApply(current, target, ladder, lowerIs) }
        // Coerced to at least 1 so a ladder of zero or one entries does not divide by zero.
        val span = (ladder.lastIndex).coerceAtLeast(1)
        // Steps grow with how far along the ladder the current level sits, never below one. With
        // down = 2, at.last = 6 and lastIndex = 8, ceil(12 / 8) = 2.
        val steps = ceil((abs(down) * at.last).toDouble() / span).toInt().coerceAtLeast(1)
        // Candidates run from the farthest allowed index back toward the current level.
        val candidates = if (down > 0) (at.first - steps).coerceAtLeast(0) until at.first
        else (at.last + steps).coerceAtMost(ladder.lastIndex) downTo at.last + 1
        for (i in candidates) {
            val candidate = ladder[i] ?: continue
            // Equal spellings of the current value are not a move.
            if (same(candidate, current)) continue
            if (!moves(current, candidate, lowerIs, down > 0)) continue
            return candidate
        }
        return null
    }
}
