package app.jalmetra.powercontrol

import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

/**
 * Per-domain frequency caps, stored as a number of steps below the top of each
 * domain's frequency table.
 *
 * Four domains: efficiency, performance, prime and gpu.
 *
 * JSON shape:
 *   { "efficiency": N, "performance": M, "prime": K, "gpu": G }
 */
object PowerCap
 {

    /** The four domain keys accepted in the step map. */
    val DOMAINS = listOf("efficiency", "performance", "prime", "gpu")
    // These must match the strings in DOMAINS, which is the only list parseSteps filters on.
    const val EFFICIENCY = "efficiency"
    const val PERFORMANCE = "performance"
    const val PRIME = "prime"
    const val GPU = "gpu"

    /** Largest accepted step value. */
    private const val MAX_STEPS = 64

    /** Key for the encoded step map. */
    const val EXTRA = "optimizePowerCap"

    /**
     * Parses a raw JSON object into a validated step map.
     *
     * - Only the four [DOMAINS] keys are kept; unknown keys are silently ignored.
     * - Every value must be an [Int] or a [Long] in range. Other values → null.
     * - Values outside `0..MAX_STEPS` → null.
     */
    fun parseSteps(o: JSONObject): Map<String, Int>? {
        val out = LinkedHashMap<String, Int>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = o.opt(k)
            // Any non-integer value, such as 1.5 or the string "3", rejects the whole map rather
            // than skipping the key.
            val int = when (v) {
                is Int -> v
                is Long -> if (v in 0..MAX_STEPS.toLong()) v.toInt() else null
                else -> return null
            } ?: return null
            // Any out-of-range value rejects the whole map, even under a key that is dropped just
            // below, since this check runs before the domain filter.
            if (int !in 0..MAX_STEPS) return null
            // Unknown keys are dropped only after their value passes validation.
            if (k in DOMAINS) out[k] = int
        }
        return out
    }

    /** Serializes a step map to a JSON string. */
    fun encode(steps: Map<String, Int>): String = JSONObject(steps).toString()

    /**
     * Decodes a JSON string into a step map. Returns null for null or blank text,
     * on parse failure, or for an empty result.
     */
    fun decode(text: String?): Map<String, Int>? {
        if (text.isNullOrBlank()) return null
        return try {
            // A map left empty after filtering, e.g. {"foo": 1}, decodes to null, the same result
            // as unreadable text.
            parseSteps(JSONObject(text))?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Resolves the value for a given step index from a frequency table.
     *
     * The table is sorted LOWEST→HIGHEST; step index 0 = last element of the table list.
     *
     * Example: table = [300000, 600000, 1000000, 1500000, 2000000]
     *   step 0 → table[lastIdx - 0] = 2000000
     *   step 4 → table[lastIdx - 4] = 300000
     *
     * @param table frequency table sorted LOWEST→HIGHEST.
     * @param steps index-from-top. 0 = highest value.
     * @return value at the stepped position, or null if [table] is empty.
     *         If [steps] ≥ table.size clamps to table[0].
     */
    fun stepValue(table: List<Long>, steps: Int): Long? {
        if (table.isEmpty()) return null
        // Clamp example: size 5, steps 7 gives 5-1-7 = -3, which becomes 0, the lowest entry.
        // Steps must not be negative, or the index runs past the end.
        val idx = (table.size - 1 - steps).coerceAtLeast(0)
        return table[idx]
    }

    /**
     * Converts a cap value back to a "steps below the top" index.
     *
     * Counts how many entries in [table] are strictly above [cap]. Result ∈ [0, table.size].
     *
     *   0 = cap is at or above the highest value
     */
    fun stepsBelowTop(table: List<Long>, cap: Long): Int = table.count { it > cap }
}
