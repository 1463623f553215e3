package app.jalmetra.mods

import app.jalmetra.data.ModPlacementMode
import java.util.Locale

/** A choice between alternative folders of one archive (its versions or variants); [options] are their paths. */
data class GenericOptionGroup(val id: String, val options: List<String>)

/** One way to place an archive: the folder whose contents go to a target, with how sure the planner is ([score]). */
data class AutomaticPlacementCandidate(
    val id: String,
    val score: Int,
    val sourceDirectory: String,
    val plan: ModInstallPlan,
)

/** A folder of the archive, with the files beneath it. */
data class ArchiveTreeNode(
    val displayPath: String,
    val normalizedKey: String,
    val descendantFileCount: Int,
    val childNames: Set<String>,
)

/** Works out where an archive's files go from its layout, the game and what its folder holds. */
internal object AutomaticPlacementPlanner {
    const val OPTION_GROUP_ID = "variants"
    private val bethesdaDataFolders = setOf("meshes", "textures", "scripts", "interface", "sound", "music", "skse", "seq", "strings", "materials")
    private val rootBinaries = setOf("exe", "dll", "asi")

    fun plan(
        gameName: String,
        entries: List<ModArchiveEntry>,
        optionSelections: Map<String, String>,
        context: AutomaticPlacementContext?,
    ): AutomaticPlacementResult {
        val files = entries.filterNot { it.directory }.map { it.path.trim('/') }
        val nodes = tree(files)
        val game = BethesdaPluginManager.detectGame(gameName)
        val existing = context?.existingGameDirectories.orEmpty().map { it.lowercase(Locale.ROOT) }.toSet()
        val scored = nodes.mapNotNull { node ->
            val name = node.displayPath.substringAfterLast('/').lowercase(Locale.ROOT)
            when {
                game != null && name == game.dataDirName.lowercase(Locale.ROOT) && node.displayPath.isNotEmpty() ->
                    Triple(node, 100, game.dataDirName)
                game != null && node.childNames.any { it in bethesdaDataFolders || it.substringAfterLast('.') in BethesdaPluginManager.pluginExtensions } ->
                    Triple(node, 80, game.dataDirName)
                existing.isNotEmpty() && node.childNames.any { it in existing } ->
                    Triple(node, 60 + node.childNames.count { it in existing }, "")
                else -> null
            }
        }
        // With nothing recognised, the archive's contents (under any wrapping folders) go to the default target.
        val fallback = nodes.first { it.displayPath == unwrap(nodes) }
        val raw = scored.ifEmpty {
            listOf(Triple(fallback, if (context?.defaultTargetIsProven == true) 10 else 5, context?.defaultTargetRelativePath.orEmpty()))
        }
        val targetRoot = context?.defaultTargetRoot ?: ModMaterializer.GAME_DIR
        val candidates = raw.map { (node, score, base) ->
            val planFiles = files.filter { node.displayPath.isEmpty() || it.startsWith(node.displayPath + "/") }.map { path ->
                val inner = if (node.displayPath.isEmpty()) path else path.removePrefix(node.displayPath + "/")
                PlannedModFile(path, targetRoot, listOf(base, inner).filter(String::isNotEmpty).joinToString("/"), ModPlacementMode.OVERWRITE_COPY.name)
            }
            // Binaries dropped straight into the game's root can replace its own: the user approves that.
            val risky = base.isEmpty() && planFiles.any { '/' !in it.targetRelativePath && it.targetRelativePath.substringAfterLast('.').lowercase(Locale.ROOT) in rootBinaries }
            AutomaticPlacementCandidate(node.normalizedKey.ifEmpty { "." }, score, node.displayPath, ModInstallPlan(planFiles, riskyRoot = risky))
        }.sortedWith(compareByDescending<AutomaticPlacementCandidate> { it.plan.isComplete() }.thenByDescending { it.score }.thenBy { it.id })
        // Best candidates in separate folders, neither inside the other, are variants the user picks between.
        val best = candidates.filter { it.score == candidates.first().score }
        val variants = best.filter { a -> best.none { b -> b !== a && (a.sourceDirectory.startsWith(b.sourceDirectory + "/") || b.sourceDirectory.isEmpty()) } }
        val groups = if (variants.size > 1) listOf(GenericOptionGroup(OPTION_GROUP_ID, variants.map { it.sourceDirectory })) else emptyList()
        val recommended = if (groups.isEmpty()) {
            candidates.first()
        } else {
            variants.firstOrNull { it.sourceDirectory == optionSelections[OPTION_GROUP_ID] }
        }
        return AutomaticPlacementResult(candidates, recommended, groups)
    }

    /** Every folder of the archive (the root as ""), with its files' count and its children's names. */
    private fun tree(files: List<String>): List<ArchiveTreeNode> {
        val dirs = (files.flatMap { path -> path.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } } + "").distinct()
        return dirs.map { dir ->
            val under = files.filter { dir.isEmpty() || it.startsWith("$dir/") }.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
            ArchiveTreeNode(dir, dir.lowercase(Locale.ROOT), under.size, under.map { it.substringBefore('/').lowercase(Locale.ROOT) }.toSet())
        }
    }

    /** The folder under the archive's wrapping folders: the deepest one that alone holds everything. */
    private fun unwrap(nodes: List<ArchiveTreeNode>): String {
        var current = ""
        while (true) {
            val children = nodes.filter { it.displayPath.substringBeforeLast('/', "") == current && it.displayPath.isNotEmpty() && it.displayPath != current }
            val node = nodes.first { it.displayPath == current }
            val only = children.singleOrNull()?.takeIf { it.descendantFileCount == node.descendantFileCount } ?: return current
            current = only.displayPath
        }
    }
}
