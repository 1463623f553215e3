/*
 * Bundles component names with their installer files and any names left unmapped.
 */
package app.jalmetra.utils

import java.io.File

data class RedistPlan(
    val components: Set<String>,
    val installers: List<File>,
    val unmapped: List<String> = emptyList(),
) {
    /**
     * Joins the distinct absolute paths in first-seen order, one per line.
     */
    fun installersExtra(): String = installers.map { it.absolutePath }.distinct().joinToString("\n")

    companion object {
        val EMPTY = RedistPlan(emptySet(), emptyList())
    }
}
