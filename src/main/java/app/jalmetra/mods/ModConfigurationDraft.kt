package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** A placement recipe as a saved draft keeps it (without its install and row id). */
@Serializable
data class ModConfigurationRecipe(
    val sourceSubpath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val targetFileName: String,
    val mode: String,
    val stripPrefixSegments: Int,
    val includeSourceDirectory: Boolean,
    val enabled: Boolean,
) {
    fun toRecipe(installId: String) = ModPlacementRecipe(
        installId = installId, sourceSubpath = sourceSubpath, targetRoot = targetRoot, targetRelativePath = targetRelativePath,
        targetFileName = targetFileName, mode = mode, stripPrefixSegments = stripPrefixSegments,
        includeSourceDirectory = includeSourceDirectory, enabled = enabled,
    )

    companion object {
        fun from(recipe: ModPlacementRecipe) = ModConfigurationRecipe(
            recipe.sourceSubpath, recipe.targetRoot, recipe.targetRelativePath, recipe.targetFileName, recipe.mode,
            recipe.stripPrefixSegments, recipe.includeSourceDirectory, recipe.enabled,
        )
    }
}

/** A mod's placement as the user left it in the dialog, before it was applied. */
@Serializable
data class ModConfigurationDraft(
    val installId: String,
    val archiveIdentity: String,
    val placementChoice: String = "",
    val automaticPlacementOptions: Map<String, String> = emptyMap(),
    val riskyTargetsApproved: Boolean = false,
    val fomodSelections: Map<String, List<String>> = emptyMap(),
    val recipes: List<ModConfigurationRecipe> = emptyList(),
)

/** Saved drafts, one per install under the game's mod folder; a draft made for other content of the install is dropped. */
object ModConfigurationDraftStore {
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(cacheRoot: File, installId: String) = File(cacheRoot, "drafts/$installId.json")

    /** What the draft was made for: the mod's content fingerprint, else its file's name and size. */
    fun archiveIdentity(install: ModInstall): String = install.archiveSha256.ifBlank { "${install.fileName}:${install.sizeBytes}" }

    fun read(cacheRoot: File, install: ModInstall): ModConfigurationDraft =
        file(cacheRoot, install.installId).takeIf(File::isFile)
            ?.let { runCatching { json.decodeFromString<ModConfigurationDraft>(it.readText()) }.getOrNull() }
            ?.takeIf { it.archiveIdentity == archiveIdentity(install) }
            ?: ModConfigurationDraft(install.installId, archiveIdentity(install))

    fun write(cacheRoot: File, draft: ModConfigurationDraft) {
        file(cacheRoot, draft.installId).apply { parentFile?.mkdirs() }.writeText(json.encodeToString(draft))
    }
}
