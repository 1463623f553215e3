/*
 * Reports, for each enabled managed plugin, the deployed files that are missing on disk. These are
 * the plugin itself and each sidecar that sourcePluginSidecars returns for its source but that has
 * no file in the target's directory. Plugins with nothing missing are left out.
 */
package app.jalmetra.mods

import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BethesdaPluginManager.diagnosePluginAssets(
    managedPlugins: List<BethesdaPlugin>,
): List<BethesdaPluginAssetIssue> = withContext(Dispatchers.IO) {
    managedPlugins
        .asSequence()
        .filter { it.enabled }
        .mapNotNull { plugin ->
            val source = pluginSourceFile(plugin)
            val target = File(plugin.deployedPath)
            val missingFiles = buildList {
                if (!target.isFile) add(plugin.fileName)
                for (sidecar in sourcePluginSidecars(source)) {
                    // A sidecar goes unchecked when the target has no parent or when resolveWithin
                    // returns null for its name.
                    val parentDir = target.parentFile ?: continue
                    val expectedTarget = ModTargetResolver.resolveWithin(
                        parentDir,
                        sidecar.name,
                    ) ?: continue
                    if (!expectedTarget.isFile) add(sidecar.name)
                }
            }
            if (missingFiles.isEmpty()) return@mapNotNull null
            BethesdaPluginAssetIssue(plugin, missingFiles.distinctBy { it.lowercase(Locale.ROOT) })
        }
        .toList()
}
