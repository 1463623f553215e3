/*
 * Drives one install through a journaled deploy: it builds a materialization plan from the
 * reviewed plan or the one stored with the install's ownership, applies it, verifies it, and on
 * any error restores backups and removes what was placed. From PREPARING on, each checkpoint is
 * written to the journal before the hook is called. On success it drops manifests for the
 * install's own re-placed files, removes owned files the new plan no longer wants, then writes the
 * new ownership record and marks the install applied. The stored ownership and overwrite manifests
 * are read once at the start and used by both rollback and cleanup.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

/**
 * Plans, applies and verifies an install, then either commits the new ownership state
 * or rolls the applied files back when apply or verification failed.
 */
internal suspend fun applyInstallLockedSteps(
    context: Context,
    install: ModInstall,
    reviewedPlan: ModInstallPlan?,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    checkpointHook: (ModDeploymentCheckpoint) -> Unit,
    allowOverwrite: Boolean,
    profileId: String,
    priority: Int,
    saveLastPlacement: Boolean,
    preserveStatusOnError: Boolean,
): ModPlacementResult {
    val dao = NexusModManager.dao(context)
    val existingOverwrites = dao.getOverwriteManifests(install.installId)
    // Backups that already existed before this apply must survive a rollback.
    val existingBackupPaths = existingOverwrites
        .mapNotNull { it.backupPath.takeIf(String::isNotBlank) }
        .toSet()
    val ownershipRoot = NexusModManager.cacheRoot(context, install.appId)
    val existing = ModOwnershipStore.read(ownershipRoot, install.installId)
    // Keys of targets this install already owns; empty on a first apply, so every overwritten file
    // then counts as a game file after a successful apply.
    val ownTargets = existing?.let(ModOwnershipStore::ownTargets).orEmpty()
    // With no reviewed plan from the caller, the plan kept in the stored ownership is used; with
    // neither, null goes to the materializer.
    val effectivePlan = reviewedPlan ?: existing?.let(::reviewedPlanOrNull)
    val materializationPlan = ModMaterializer.materializationPlan(
        install = install,
        recipes = recipes,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        reviewedPlan = effectivePlan,
    )
    var journal = ModDeploymentJournalStore.begin(
        ownershipRoot = ownershipRoot,
        installId = install.installId,
        appId = install.appId,
        plan = materializationPlan,
    )
    checkpointHook(ModDeploymentCheckpoint.PLANNED)
    journal = ModDeploymentJournalStore.checkpoint(ownershipRoot, journal, ModDeploymentCheckpoint.PREPARING, "")
    checkpointHook(ModDeploymentCheckpoint.PREPARING)
    journal = ModDeploymentJournalStore.checkpoint(ownershipRoot, journal, ModDeploymentCheckpoint.APPLYING, "")
    checkpointHook(ModDeploymentCheckpoint.APPLYING)
    var result = ModMaterializer.apply(
        install = install,
        plan = materializationPlan,
        backupRoot = NexusModManager.backupRoot(context, install.appId),
        allowOverwrite = allowOverwrite,
    )
    // VERIFYING is recorded only after an error-free apply; a failed apply goes straight from
    // APPLYING to ROLLING_BACK.
    if (result.errors.isEmpty()) {
        journal = ModDeploymentJournalStore.checkpoint(ownershipRoot, journal, ModDeploymentCheckpoint.VERIFYING, "")
        checkpointHook(ModDeploymentCheckpoint.VERIFYING)
    }
    // No verification runs after a failed apply; the apply errors alone send it to rollback below.
    val verification = if (result.errors.isEmpty()) {
        ModDeploymentVerifier.verify(materializationPlan)
    } else {
        ModDeploymentVerification(emptyList())
    }
    if (!verification.successful) {
        // Issues are keyed by target path, so a later issue for the same target overrides an
        // earlier one, and an issue also overrides an apply error for that path.
        result = result.copy(
            errors = result.errors + verification.issues.associate { issue ->
                issue.targetPath to "${issue.type}: ${issue.detail}"
            },
        )
    }

    if (result.errors.isNotEmpty()) {
        // The install row is re-read and marked failed with the first error message, unless the
        // caller preserves status or it is already ERROR.
        if (!preserveStatusOnError && install.status != "ERROR") {
            dao.getInstall(install.installId)?.let { dao.upsertInstall(NexusImportState.failedInstall(it, result.errors.values.first())) }
        }
        journal = ModDeploymentJournalStore.checkpoint(
            ownershipRoot = ownershipRoot,
            journal = journal,
            checkpoint = ModDeploymentCheckpoint.ROLLING_BACK,
            detail = "Apply or verification failed",
        )
        checkpointHook(ModDeploymentCheckpoint.ROLLING_BACK)
        // restoreBackups returns the targets it could not restore.
        val restoreSkipped = ModMaterializer.restoreBackups(result.manifests)
        // A target counts as restored only if it had a backup and its restore was not skipped;
        // rollbackAppliedPlan gets this set and returns the paths it left in place.
        val restoredTargets = result.manifests
            .filter { manifest -> manifest.backupPath.isNotBlank() }
            .map(ModOverwriteManifest::targetPath)
            .filterNot { target -> restoreSkipped.contains(target) }
            .toSet()
        val removeSkipped = ModMaterializer.rollbackAppliedPlan(
            plan = materializationPlan,
            successfullyRestoredTargets = restoredTargets,
        )
        // Backups created by this apply are no longer needed once their targets were restored.
        result.manifests.asSequence()
            .filter { it.targetPath in restoredTargets }
            .mapNotNull { it.backupPath.takeIf(String::isNotBlank) }
            .filterNot(existingBackupPaths::contains)
            .distinct()
            .forEach { backupPath ->
                NexusModManager.deleteFileBytes(File(backupPath))
            }
        // A path skipped by both steps counts once: two restore skips and one removal skip on the
        // same path give 2 preserved files.
        val rollbackSkippedPaths = (restoreSkipped + removeSkipped).distinct()
        if (rollbackSkippedPaths.isEmpty()) {
            journal = ModDeploymentJournalStore.checkpoint(ownershipRoot, journal, ModDeploymentCheckpoint.ROLLED_BACK, "")
            checkpointHook(ModDeploymentCheckpoint.ROLLED_BACK)
        } else {
            journal = ModDeploymentJournalStore.checkpoint(
                ownershipRoot,
                journal,
                ModDeploymentCheckpoint.RECOVERY_REQUIRED,
                "${rollbackSkippedPaths.size} changed file(s) were preserved",
            )
            checkpointHook(ModDeploymentCheckpoint.RECOVERY_REQUIRED)
            // The rollback failure is added as a "Rollback" error next to the apply or
            // verification errors.
            result = result.copy(
                errors = result.errors + mapOf(
                    "Rollback" to
                        "${rollbackSkippedPaths.size} changed file(s) left in place after failed apply",
                ),
            )
        }
        return result
    }

    // The install's own files it placed again were backed up only for a rollback: they are no game
    // files to put back when it is removed, so their new backups go and their manifests aren't kept.
    val (ownCopies, gameFiles) = result.manifests.partition { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in ownTargets }
    // Backups that existed before this apply are kept even when they belong to an own copy.
    ownCopies.map { it.backupPath }.filterNot(existingBackupPaths::contains).forEach { NexusModManager.deleteFileBytes(File(it)) }
    result = result.copy(manifests = gameFiles)
    if (result.manifests.isNotEmpty()) {
        dao.replaceOverwriteManifestsForTargets(install.installId, result.manifests)
    }
    val desiredTargetKeys = materializationPlan.files
        .map(ModPlannedFile::normalizedTargetKey)
        .toSet()
    // Stale keys are active owned files the new plan no longer places: owning a, b and c with a
    // plan of a and c gives {b}.
    val staleTargetKeys = existing
        ?.files
        ?.filter { it.active && it.normalizedTargetKey !in desiredTargetKeys }
        ?.map(ModOwnedFile::normalizedTargetKey)
        ?.toSet()
        .orEmpty()
    // Without stored ownership or stale keys, nothing is removed and an empty result stands in.
    val cleanupResult = if (existing != null && staleTargetKeys.isNotEmpty()) {
        ModOwnershipReconciler.removeOwnedFiles(
            ownership = existing,
            overwrites = existingOverwrites,
            normalizedTargetKeys = staleTargetKeys,
        )
    } else {
        ModOwnershipCleanupResult(0, 0, emptyList())
    }
    // Files the reconciler preserved keep their overwrite manifests: stale {b, d} with d preserved
    // deletes manifests for b only.
    val cleanedTargetKeys = staleTargetKeys - cleanupResult.preserved
        .map(ModOwnedFile::normalizedTargetKey)
        .toSet()
    if (cleanedTargetKeys.isNotEmpty()) {
        val staleTargets = existingOverwrites
            .filter { WindowsPathIdentity.absoluteKey(File(it.targetPath)) in cleanedTargetKeys }
            .map(ModOverwriteManifest::targetPath)
        if (staleTargets.isNotEmpty()) {
            dao.deleteOverwriteManifestsForTargets(install.installId, staleTargets)
        }
    }
    // Written only after the DAO manifest changes, and before the status update and the COMMITTED
    // checkpoint.
    val ownership = ModOwnershipStore.create(
        appId = install.appId,
        plan = materializationPlan,
        overwrites = existingOverwrites + result.manifests,
        profileId = profileId,
        priority = priority,
        preservedFiles = cleanupResult.preserved,
    )
    ModOwnershipStore.write(ownershipRoot, ownership)

    if (install.status != "APPLIED") {
        dao.updateInstallStatus(install.installId, "APPLIED")
    }
    // The recipes are remembered for the app only when the caller asks, and only on success.
    if (saveLastPlacement) {
        NexusModManager.saveLastPlacementForApp(install.appId, recipes)
    }
    journal = ModDeploymentJournalStore.checkpoint(ownershipRoot, journal, ModDeploymentCheckpoint.COMMITTED, "")
    checkpointHook(ModDeploymentCheckpoint.COMMITTED)
    // Skipped paths on success come from the stale-file cleanup alone.
    return result.copy(skippedPaths = cleanupResult.skippedPaths)
}
