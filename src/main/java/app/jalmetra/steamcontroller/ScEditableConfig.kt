/*
 * Editable, serializable form of a multi-set controller config that converts to and from the
 * runtime ScConfig. Each set wraps an editable profile resolved against a base profile.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
data class ScEditableConfig(
    val sets: List<ScEditableSet> = listOf(ScEditableSet("0", "Default")),
    val defaultSetId: String = "0",
) {
    fun toScConfig(base: ScProfile = ScProfile.default()): ScConfig {
        val setsMap = sets.associate { it.id to it.profile.toScProfile(base) }
        // Layer sets also record which sources they define
        val layerSources = sets.filter { it.isLayer }.associateTo(HashMap()) { it.id to it.profile.definedSources() }
        // The default id falls back to the first set's id when it names no set, and to "0" when
        // there are no sets.
        return ScConfig(setsMap, defaultSetId.takeIf { setsMap.containsKey(it) } ?: sets.firstOrNull()?.id ?: "0", layerSources)
    }

    /**
     * Returns the lowest unused numeric id counting from 0, so sets "0" and "1" give "2".
     */
    fun nextSetId(): String {
        var n = 0
        while (sets.any { it.id == "$n" }) n++
        return "$n"
    }

    companion object {
        fun fromSingle(p: ScEditableProfile) =
            ScEditableConfig(listOf(ScEditableSet(id = "0", name = p.name.ifBlank { "Default" }, profile = p)))

        fun fromScConfig(cfg: ScConfig) =
            ScEditableConfig(
                sets = cfg.sets
                    .map { (id, p) -> ScEditableSet(id, p.name.ifBlank { "Set $id" }, ScEditableProfile.from(p)) }
                    .ifEmpty { listOf(ScEditableSet("0", "Default")) },
                defaultSetId = cfg.defaultSetId,
            )
    }
}
