/*
 * Builds a GOG game's redistributable plan, joining RedistMapping's components and unmapped names
 * for the dependencies with the installer files found in each dependency's own folder under the
 * game's `_CommonRedist`.
 */
package app.jalmetra.utils

import java.io.File

/** A GOG game's redistributables: the dependencies its manifest names, each installed from its `_CommonRedist` folder. */
object GogRedistDependencies {
    fun plan(gameDir: File, dependencies: List<String>): RedistPlan {
        val mapping = RedistMapping.of(dependencies)
        val commonRedist = RedistPaths.child(gameDir, "_CommonRedist")?.takeIf { it.isDirectory }
        val installers = dependencies.flatMap { dependency ->
            val dir = commonRedist?.let { RedistPaths.child(it, dependency) }?.takeIf { it.isDirectory } ?: return@flatMap emptyList()
            // The dependency folder's own installers come first, then those of each subfolder in
            // case-insensitive name order; a dependency with no folder adds none.
            RedistPaths.installersIn(dir) + dir.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name.lowercase() }.flatMap(RedistPaths::installersIn)
        }
        return RedistPlan(mapping.components, installers, mapping.unmapped)
    }
}
