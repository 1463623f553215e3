package app.jalmetra.ui.component.dialog

import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModMaterializer
import app.jalmetra.mods.PlannedFileStatus
import java.io.File

/**
 * Scans conflicts for the profile's installs that are not applied yet.
 * Returns the raw conflicts, the ones not approved by existing overwrite manifests,
 * and whether any recipe or reviewed plan places files in overwrite mode.
 */
internal suspend fun checkProfileOrderConflicts(
    plan: ProfileOrderPlan,
    dao: ModDao,
    gameRootDir: File,
    winePrefix: String,
): ProfileOrderConflictCheck {
    // Installs already marked APPLIED are neither scanned nor asked for overwrite manifests.
    val installsToCheck = plan.installsToApply.filterNot { it.status == "APPLIED" }
    val existingOverwriteManifests = installsToCheck.flatMap { install ->
        dao.getOverwriteManifests(install.installId)
    }

    val unresolvedConflicts = installsToCheck.flatMap { candidate ->
        val recipe = plan.recipesByInstallId[candidate.installId].orEmpty()
        val reviewedPlan = plan.persistedReviewedInstalls[candidate.installId]
        ModMaterializer.scanConflicts(
            install = candidate,
            recipes = recipe,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix,
            preComputedPlan = reviewedPlan,
        )
    }
    // Conflicts covered by an existing overwrite manifest are hidden here, while allConflicts
    // still reports every scanned one.
    val visibleConflicts = ModMaterializer.filterUnapprovedConflicts(unresolvedConflicts, existingOverwriteManifests)
    // Unlike the scan above, this reads every recipe and reviewed plan in the plan, including
    // those of APPLIED installs.
    val needsOverwriteConfirmation = plan.recipesByInstallId.values.flatten().any {
        it.mode == "OVERWRITE_COPY"
    } || plan.persistedReviewedInstalls.values.any { reviewedPlan ->
        reviewedPlan.files.any {
            // Only files a reviewed plan actually places count.
            it.status == PlannedFileStatus.PLACED && it.mode == "OVERWRITE_COPY"
        }
    }

    return ProfileOrderConflictCheck(
        allConflicts = unresolvedConflicts,
        visibleConflicts = visibleConflicts,
        hasOverwriteRecipes = needsOverwriteConfirmation,
    )
}
