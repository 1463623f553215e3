/*
 * Finds, for each enabled managed plugin, the masters it lists that are missing, disabled or
 * loaded after it. Names are lowercased throughout, so all matching ignores case. Name sets are
 * built from the plugins file, the base game plugins, the game data folder and the managed list.
 * Load position comes from the plugins file, or else from the managed list. Only plugins with at
 * least one problem are returned.
 */
package app.jalmetra.mods

import java.io.File

suspend fun diagnosePluginMasters(
    pluginsFile: File?,
    managedPlugins: List<BethesdaPlugin>,
    gameRootDir: File?,
    game: BethesdaGame,
): List<BethesdaPluginDependencyIssue> {
    val pluginEntries = pluginsFile?.let { BethesdaPluginManager.readPluginEntries(it, game) }.orEmpty()
    val managedPluginNames = managedPlugins.mapTo(mutableSetOf()) { it.fileName.lowercase() }
    val basePluginNames = gameRootDir?.let {
        BethesdaPluginManager.baseGamePlugins(game, it, managedPluginNames)
    }.orEmpty()
    val dataPluginNames = gameRootDir
        ?.let { BethesdaPluginManager.pluginFilesInGameData(game, it) }
        .orEmpty()
        .map(File::getName)
    // Base game plugins always count as enabled. Files found only in the data folder count as
    // present but never as enabled.
    val enabledNames = buildSet {
        pluginEntries.filter { it.enabled }.forEach { add(it.fileName.lowercase()) }
        basePluginNames.forEach { add(it.lowercase()) }
        managedPlugins.filter { it.enabled }.forEach { add(it.fileName.lowercase()) }
    }
    val presentNames = buildSet {
        pluginEntries.forEach { add(it.fileName.lowercase()) }
        basePluginNames.forEach { add(it.lowercase()) }
        dataPluginNames.forEach { add(it.lowercase()) }
        managedPlugins.forEach { add(it.fileName.lowercase()) }
    }
    val orderIndex = pluginEntries.withIndex().associate { (index, entry) ->
        entry.fileName.lowercase() to index
    }
    val fallbackIndex = managedPlugins.withIndex().associate { (index, plugin) ->
        plugin.fileName.lowercase() to index
    }

    return managedPlugins
        .filter { it.enabled }
        .mapNotNull { plugin ->
            val masters = BethesdaPluginManager.readPluginMasters(BethesdaPluginManager.pluginSourceFile(plugin))
            // A plugin with no masters can have no problem, so it is skipped.
            if (masters.isEmpty()) return@mapNotNull null
            val missing = masters.filterNot { it.lowercase() in presentNames }
            // A missing master never also shows up as disabled, because this check needs it to be
            // present.
            val disabled = masters.filter { it.lowercase() in presentNames && it.lowercase() !in enabledNames }
            val pluginIndex = orderIndex[plugin.fileName.lowercase()]
                ?: fallbackIndex[plugin.fileName.lowercase()]
                ?: Int.MAX_VALUE
            val late = masters.filter { master ->
                val masterIndex = orderIndex[master.lowercase()] ?: fallbackIndex[master.lowercase()]
                masterIndex != null && masterIndex > pluginIndex
            }
            if (missing.isEmpty() && disabled.isEmpty() && late.isEmpty()) {
                null
            } else {
                BethesdaPluginDependencyIssue(plugin, masters, missing, disabled, late)
            }
        }
}
