@file:JvmName("ConfigFormatsKt")

package app.jalmetra.optimize

import java.util.regex.Pattern

/** Compiles with UNICODE_CHARACTER_CLASS, falling back to default flags where that is unsupported. */
internal fun unicodeRegex(pattern: String): Regex = (
    try {
        // Under the fallback, classes such as \w match ASCII only.
        Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS)
    } catch (e: IllegalArgumentException) {
        Pattern.compile(pattern)
    }
).toRegex()
