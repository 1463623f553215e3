package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

/** A game file that several mods place: their ids from the lowest priority up, and the one whose copy wins. */
data class ModFileConflictReport(
    val targetPath: String,
    val installIds: List<String>,
    val winnerInstallId: String,
)

object ModConflictAnalyzer {
    /**
     * The targets that more than one of [installs] place (the same file, as Windows names it,
     * whatever the case), from each one's ownership record when it is deployed, else from its
     * placement; the highest priority wins.
     */
    fun analyze(
        installs: List<ModInstall>,
        recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
        priorities: Map<String, Int>,
        gameRootDir: File,
        winePrefix: String,
        ownershipByInstallId: Map<String, ModOwnershipManifest>,
    ): List<ModFileConflictReport> {
        val placed = installs.flatMap { install ->
            val ownership = ownershipByInstallId[install.installId]?.takeIf { it.state == ModOwnershipState.ACTIVE }
            val targets = ownership?.files?.filter { it.active }?.map { it.targetPath }
                ?: ModMaterializer.materializationPlan(
                    install, recipesByInstallId[install.installId].orEmpty(), gameRootDir, winePrefix, false,
                    ownershipByInstallId[install.installId]?.let(::reviewedPlanOrNull),
                ).operations.map { it.target.absolutePath }
            targets.map { Triple(WindowsPathIdentity.absoluteKey(File(it)), it, install.installId) }
        }
        return placed.groupBy { it.first }.values
            .map { entries -> entries.distinctBy { it.third } }
            .filter { it.size > 1 }
            .map { entries ->
                val ordered = entries.sortedBy { priorities[it.third] ?: 0 }.map { it.third }
                ModFileConflictReport(entries.first().second, ordered, ordered.last())
            }
            .sortedBy { it.targetPath.lowercase() }
    }
}
