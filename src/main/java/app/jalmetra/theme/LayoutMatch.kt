/*
 * Pairs a layout role with an integer priority and a readable string.
 */
package app.jalmetra.theme

data class LayoutMatch(
    val role: LayoutRole,
    val priority: Int,
    val readable: String,
)
