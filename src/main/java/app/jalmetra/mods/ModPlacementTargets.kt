package app.jalmetra.mods

import java.io.File
import java.util.Locale

/** Where a recipe can put files: the game's folder or the container's Wine prefix. */
enum class ModTargetRootType { GAME_DIR, WINEPREFIX }

/** A target root with the folder it stands for here. */
data class ResolvedModTargetRoot(val type: ModTargetRootType, val dir: File)

/** A usual place for a game's mods: a folder under a target root. */
data class ModPlacementPreset(val targetRoot: String, val targetRelativePath: String)

/** A game's own mod folder, found in its files. */
data class ModPathDetection(val confidence: String, val targetDirs: List<File>)

/** Finds the folder that a game keeps mods in: one that is named so, in the game's folder. */
object ModPathDetector {
    private val modFolderNames = listOf("mods", "mod", "plugins", "addons")

    fun detect(gameDir: File?, imagefsRoot: String, gameName: String): ModPathDetection? {
        val dirs = gameDir?.listFiles().orEmpty().filter { it.isDirectory }
        val found = modFolderNames.firstNotNullOfOrNull { name -> dirs.firstOrNull { it.name.lowercase(Locale.ROOT) == name } }
            ?: return null
        return ModPathDetection("HIGH", listOf(found))
    }
}

enum class ModPlanChangeType { ADDED, MOVED, CHANGED, UNCHANGED, STALE }

/** One file's change from what a mod has deployed to a new plan: its source, and the target it had and will have. */
data class ModPlanChange(val type: ModPlanChangeType, val sourceRelativePath: String, val previousTargetKey: String?, val targetKey: String = "")

/** What placing a deployed mod again by a new plan changes (ModOwnershipPlanDiffer). */
data class ModReconfigurationDiff(val changes: List<ModPlanChange>) {
    fun count(type: ModPlanChangeType): Int = changes.count { it.type == type }
}
