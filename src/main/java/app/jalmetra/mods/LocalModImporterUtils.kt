/*
 * Cuts strings without splitting a UTF-16 surrogate pair.
 */
package app.jalmetra.mods

internal fun String.truncateAtCodePointBoundary(maxLength: Int): String {
    var length = maxLength.coerceIn(0, this.length)
    if (length == 0 || length == this.length) return take(length)
    // For example, maxLength 3 on "ab😀" would end between the emoji's two halves, so the result is
    // "ab".
    if (this[length - 1].isHighSurrogate() && this[length].isLowSurrogate()) length--
    return substring(0, length)
}
