/*
 * Groups a bus's level bounds and level count into one immutable value.
 */
package app.jalmetra.powercontrol

/**
 * Nothing checks that minimum stays below maximum or matches the count.
 */
data class BusInfo(
    val minBusLevel: Int,
    val maxBusLevel: Int,
    val numBusLevels: Int,
)
