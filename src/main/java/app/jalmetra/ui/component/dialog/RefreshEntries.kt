/*
 * Gathers what is needed to redisplay an extracted install: its archive entries, an optional
 * parsed FOMOD installer, and an environment snapshot for that installer. The module config is
 * looked for under the install's extracted folder. A full snapshot is only built when parsing
 * succeeds; otherwise an empty default snapshot is returned.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodEnvironmentSnapshotBuilder
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodInstallerDetector
import app.jalmetra.mods.FomodParser
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.archiveEntries
import java.io.File

internal suspend fun refreshEntries(
    install: ModInstall,
    item: LibraryItem,
    gameRoot: File,
    gamePrefix: String,
): Triple<List<ModArchiveEntry>, FomodInstaller?, FomodEnvironmentSnapshot> {
    val root = File(install.extractedPath)
    val moduleConfig = FomodInstallerDetector.moduleConfigFile(root)
    val fomod = moduleConfig?.let {
        // A malformed module config yields null instead of failing the refresh, so the mod is then
        // treated as having no installer.
        runCatching { FomodParser.parse(it, root) }.getOrNull()
    }
    val game = BethesdaPluginManager.detectGame(item.name)
    val entries = NexusModManager.archiveEntries(install)
    val snapshot = if (fomod != null) {
        // Null when the item's name maps to no known game or no plugin files resolve for this
        // prefix and source; the builder then gets no state file.
        val stateFile = game?.let {
            BethesdaPluginManager.pluginFiles(gamePrefix, it, item.gameSource)?.stateFile
        }
        FomodEnvironmentSnapshotBuilder.build(fomod, item.name, gameRoot, stateFile)
    } else {
        FomodEnvironmentSnapshot()
    }
    return Triple(entries, fomod, snapshot)
}
