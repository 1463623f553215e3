package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.ModMaterializer

/** A placement recipe being edited in the dialog. */
data class RecipeDraft(
    val sourceSubpath: String = "",
    val targetRoot: String = ModMaterializer.GAME_DIR,
    val targetRelativePath: String = "",
    val targetFileName: String = "",
    val deploymentStrategy: String = "OVERWRITE_COPY",
    val stripPrefixSegments: Int = 0,
    val includeSourceDirectory: Boolean = false,
    val enabled: Boolean = true,
) {
    fun toRecipe(installId: String) = ModPlacementRecipe(
        installId = installId, sourceSubpath = sourceSubpath, targetRoot = targetRoot, targetRelativePath = targetRelativePath,
        targetFileName = targetFileName, mode = deploymentStrategy, stripPrefixSegments = stripPrefixSegments,
        includeSourceDirectory = includeSourceDirectory, enabled = enabled,
    )

    companion object {
        fun from(recipe: ModPlacementRecipe) = RecipeDraft(
            recipe.sourceSubpath, recipe.targetRoot, recipe.targetRelativePath, recipe.targetFileName, recipe.mode,
            recipe.stripPrefixSegments, recipe.includeSourceDirectory, recipe.enabled,
        )
    }
}
