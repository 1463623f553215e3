/*
 * Adds two Ints as a function value; overflow wraps silently.
 */
package app.jalmetra.shadercache

private val intPlus: (Int, Int) -> Int = Int::plus
