/*
 * Picks a default install target for the selected game's mods and returns it as a recipe draft,
 * together with the placement context that the planner reads. A recognized Bethesda game goes
 * straight to its data directory. For any other game, only a HIGH-confidence path detection is
 * matched against the resolved target roots, and the result becomes the root type plus a relative
 * path.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModPathDetector
import app.jalmetra.mods.ResolvedModTargetRoot
import java.io.File

internal fun detectNexusModsPlacement(
    containerDir: File?,
    selectedItem: LibraryItem,
    imagefsRoot: String,
    targetRoots: List<ResolvedModTargetRoot>,
): Pair<RecipeDraft, AutomaticPlacementContext> {
    // Names of the container's immediate subdirectories, kept in listing order; a null container
    // or a failed listing gives an empty set.
    val existingGameDirs = containerDir
        ?.listFiles()
        .orEmpty()
        .filter { it.isDirectory }
        .mapTo(LinkedHashSet()) { it.name }
    // Bethesda games take their mods in the game's data directory
    val bethesdaPluginGame = BethesdaPluginManager.detectGame(selectedItem.name)
    // This branch marks the default as proven without checking that the data directory exists on
    // disk.
    if (bethesdaPluginGame != null) {
        val draft = RecipeDraft(
            targetRoot = "GAME_DIR",
            targetRelativePath = bethesdaPluginGame.dataDirName,
            deploymentStrategy = "OVERWRITE_COPY",
        )
        val context = AutomaticPlacementContext(
            defaultTargetRoot = draft.targetRoot,
            defaultTargetRelativePath = draft.targetRelativePath,
            defaultTargetIsProven = true,
            existingGameDirectories = existingGameDirs,
        )
        return draft to context
    }
    // Only a HIGH-confidence result counts, and only its first target directory; canonicalizing
    // makes the prefix test below compare resolved paths.
    val detected = ModPathDetector.detect(containerDir, imagefsRoot, selectedItem.name)
        ?.takeIf { it.confidence == "HIGH" }
        ?.targetDirs
        ?.firstOrNull()
        ?.canonicalFile
    val matchingRoot = if (detected != null) {
        targetRoots.firstOrNull { root ->
            val rootDir = root.dir.canonicalFile
            // The separator suffix stops a root such as /x/game from claiming /x/gamefiles; when
            // no root contains the detection, the first root is used anyway.
            detected == rootDir || detected.path.startsWith(rootDir.path + File.separator)
        } ?: targetRoots.firstOrNull()
    } else {
        targetRoots.firstOrNull()
    }
    // If detection falls back to a root that does not contain it, the relative path would climb
    // out of the root, so the path becomes empty.
    val relativePath = if (detected != null && matchingRoot != null) {
        detected.relativeToOrNull(matchingRoot.dir.canonicalFile)
            ?.takeUnless { it.path == ".." || it.path.startsWith(".." + File.separator) }
            ?.path.orEmpty()
    } else {
        ""
    }
    // With no target roots at all, the draft falls back to GAME_DIR with an empty path.
    val draft = RecipeDraft(
        targetRoot = matchingRoot?.type?.name ?: "GAME_DIR",
        targetRelativePath = relativePath,
    )
    val context = AutomaticPlacementContext(
        defaultTargetRoot = draft.targetRoot,
        defaultTargetRelativePath = draft.targetRelativePath,
        defaultTargetIsProven = detected != null && relativePath.isNotBlank(),
        existingGameDirectories = existingGameDirs,
    )
    return draft to context
}
