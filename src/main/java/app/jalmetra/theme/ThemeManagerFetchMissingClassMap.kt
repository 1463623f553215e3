package app.jalmetra.theme

/**
 * Predicate that holds when [flag] is false.
 */
internal fun invertFlag(flag: Boolean): Boolean = !flag
