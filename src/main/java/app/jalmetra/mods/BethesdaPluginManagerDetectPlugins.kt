/*
 * Turns each applied install into the plugin files it deploys. Targets come from an active
 * ownership manifest when one exists, and otherwise from a fresh materialization plan. Entries
 * read from the existing plugins file supply each plugin's enabled flag and load position, matched
 * by lower-cased file name. An install whose lookup throws is logged and yields nothing, and the
 * other installs are unaffected.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Callers supply every lookup keyed by installId: an install missing from recipesByInstallId gets
 * no recipes, and one missing from prioritiesByInstallId gets priority 0.
 */
internal suspend fun BethesdaPluginManager.detectPlugins(
    pluginsFile: File?,
    installs: List<ModInstall>,
    recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
    ownershipByInstallId: Map<String, ModOwnershipManifest>,
    gameRootDir: File,
    winePrefix: String,
    defaultEnabled: Boolean,
    prioritiesByInstallId: Map<String, Int>,
): List<BethesdaPlugin> = withContext(Dispatchers.IO) {
    val game = gameFromPluginsFile(pluginsFile)
    // A null pluginsFile yields no existing entries, so every plugin falls back to defaultEnabled
    // and to load order Int.MAX_VALUE.
    val existingEntries = pluginsFile?.let { readPluginEntries(it, game) }.orEmpty()
    val existingByName = existingEntries.associateBy { it.fileName.lowercase(Locale.ROOT) }
    // Maps each lower-cased name to its position in the file. If a name appears twice, the later
    // index wins, because associate keeps the last pair for a key.
    val existingOrder = existingEntries.withIndex().associate {
        it.value.fileName.lowercase(Locale.ROOT) to it.index
    }

    // Output drops repeats of the same name and install, then sorts by file position. Listed
    // plugins keep their order, and unlisted ones (Int.MAX_VALUE) follow, ordered by priority,
    // name and installId.
    installs
        .filter { it.status == "APPLIED" }
        .flatMap { install ->
            val recipes = recipesByInstallId[install.installId] ?: emptyList()
            val ownership = ownershipByInstallId[install.installId]?.takeIf { it.state == ModOwnershipState.ACTIVE }
            runCatching {
                // An active ownership manifest already records where each file went; otherwise re-plan the install.
                val plugins = if (ownership != null) {
                    ownership.files
                        .asSequence()
                        .filter { it.active && File(it.targetPath).extension.lowercase(Locale.ROOT) in pluginExtensions }
                        .map { File(install.extractedPath, it.sourceRelativePath) to File(it.targetPath) }
                        .toList()
                } else {
                    val plan = ModMaterializer.materializationPlan(
                        install,
                        recipes,
                        gameRootDir,
                        winePrefix,
                        false,
                    )
                    if (!plan.isComplete) {
                        // An incomplete plan throws, so runCatching logs it and skips this install
                        // rather than reporting a partial set of targets.
                        throw IllegalStateException(plan.errors.values.joinToString())
                    }
                    plan.files
                        .filter { it.target.extension.lowercase(Locale.ROOT) in pluginExtensions }
                        .map { it.source to it.target }
                }
                plugins.map { (source, target) ->
                    val existing = existingByName[target.name.lowercase(Locale.ROOT)]
                    BethesdaPlugin(
                        fileName = target.name,
                        installId = install.installId,
                        modName = install.modName,
                        deployedPath = target.absolutePath,
                        enabled = existing?.enabled ?: defaultEnabled,
                        priority = prioritiesByInstallId[install.installId] ?: 0,
                        loadOrder = existingOrder[target.name.lowercase(Locale.ROOT)] ?: Int.MAX_VALUE,
                        sourcePath = source.absolutePath,
                    )
                }
            }.onFailure { error ->
                Timber.w(error, "Skipping Bethesda plugin detection for Nexus install %s", install.installId)
            }.getOrDefault(emptyList())
        }
        .distinctBy { it.fileName.lowercase(Locale.ROOT) to it.installId }
        .sortedWith(
            compareBy<BethesdaPlugin> { it.loadOrder }
                .thenBy { it.priority }
                .thenBy { it.fileName.lowercase(Locale.ROOT) }
                .thenBy { it.installId },
        )
}
