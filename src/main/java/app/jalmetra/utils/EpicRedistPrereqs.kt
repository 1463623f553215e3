package app.jalmetra.utils

import java.io.File

/** An Epic game's redistributables: the prerequisite installer its manifest names (path relative to the game's folder, then its arguments). */
object EpicRedistPrereqs {
    fun plan(gameDir: File, prereqIds: List<String>, prereqName: String, prereqPath: String): RedistPlan {
        if (prereqIds.isEmpty() || prereqPath.isBlank()) return RedistPlan.EMPTY
        val mapping = RedistMapping.of(listOf(prereqName))
        val words = prereqPath.trim().split(' ')
        val installer = words.indices.reversed().firstNotNullOfOrNull { end ->
            RedistPaths.resolve(gameDir, words.subList(0, end + 1).joinToString(" "))?.takeIf { it.isFile }
        }
        return RedistPlan(mapping.components, listOfNotNull(installer), mapping.unmapped)
    }
}
