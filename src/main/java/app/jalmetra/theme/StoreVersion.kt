package app.jalmetra.theme

import java.math.BigInteger
import kotlin.math.max

/**
 * Community themes store version helpers.
 */
object StoreVersion {

    /**
     * Returns true if [latest] is a strictly greater version than [installed]
     * using numeric segment-wise comparison (so "1.10" > "1.9"). Returns
     * false for equal versions; if either has no numbers, any textual
     * difference counts as newer.
     */
    fun isNewer(latest: String, installed: String?): Boolean {
        if (installed == null) return true // not installed at all — anything is newer
        // BigInteger keeps long digit runs from overflowing. Non-digit text is ignored, so
        // `1.2-beta` equals `1.2`.
        val l = Regex("\\d+").findAll(latest).map { BigInteger(it.value) }.toList()
        val i = Regex("\\d+").findAll(installed).map { BigInteger(it.value) }.toList()
        if (l.isEmpty() || i.isEmpty()) return latest.trim() != installed.trim()
        // Missing segments count as zero, so `1.2` and `1.2.0` compare equal.
        for (idx in 0 until max(l.size, i.size)) {
            val lv = l.getOrElse(idx) { BigInteger.ZERO }
            val iv = i.getOrElse(idx) { BigInteger.ZERO }
            if (lv != iv) return lv > iv
        }
        return false
    }
}
