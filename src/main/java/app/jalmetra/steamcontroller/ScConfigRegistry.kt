/*
 * Serializable list of config entries plus a selected id, used to pick the active entry and mint
 * unused ids.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
data class ScConfigRegistry(
    val activeId: String = "",
    val configs: List<ScConfigEntry> = emptyList(),
) {
    /**
     * Falls back to the first entry when activeId matches none, so it is null only when configs is
     * empty.
     */
    fun active(): ScConfigEntry? = configs.firstOrNull { it.id == activeId } ?: configs.firstOrNull()

    fun nextId(): String =
        generateSequence(1) { it + 1 }
            .dropWhile { configs.any { e -> e.id == "c$it" } }
            .first()
            .let { "c$it" }
}
