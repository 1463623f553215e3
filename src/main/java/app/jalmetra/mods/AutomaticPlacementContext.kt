/*
 * Bundles placement defaults: with no arguments the target root is "GAME_DIR", the relative path
 * is empty and the target is unproven.
 */
package app.jalmetra.mods

internal data class AutomaticPlacementContext(
    val defaultTargetRoot: String = "GAME_DIR",
    val defaultTargetRelativePath: String = "",
    val defaultTargetIsProven: Boolean = false,
    val existingGameDirectories: Set<String> = emptySet(),
)
