/*
 * Accumulates non-negative totals per window index in a list that grows on demand, with skipped
 * indices filled with zero.
 */
package app.jalmetra.powercontrol.metrics

class WindowCounter {
    private val values = ArrayList<Long>()

    fun add(window: Int, delta: Long) {
        if (window < 0) return

        // For example, add(3, 5) on an empty list first pads indices 0 to 2 with 0, and a negative
        // delta adds 0.
        while (values.size <= window) {
            values += 0L
        }
        values[window] += delta.coerceAtLeast(0L)
    }

    fun touch(window: Int) {
        add(window, 0L)
    }

    fun toList(): List<Long> = values.toList()

    fun clear() {
        values.clear()
    }
}
