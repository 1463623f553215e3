package app.jalmetra.ui.component

/**
 * Readers for the FPS limiter's container extras, which are stored as text.
 */

/** "true"/"1"/"on" or "false"/"0"/"off" (any case); anything else, or nothing, is unknown (null). */
fun parseBooleanExtra(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
    "true", "1", "on", "yes" -> true
    "false", "0", "off", "no" -> false
    else -> null
}

/** A whole, positive frame-rate limit; zero, negatives and text that is not a number give null. */
fun parsePositiveFpsLimit(value: String?): Int? = value?.trim()?.toIntOrNull()?.takeIf { it > 0 }
