package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import java.io.File

/**
 * Applies a [ModMaterializationPlan] to the filesystem. Carries out the
 * plan's file mutations, counting created, skipped and backed-up files and
 * collecting the placement manifests. Failures of single entries are
 * recorded in the errors by target path.
 *
 * Safety: if the plan is not complete, this performs NO filesystem mutation.
 */
suspend fun applyMaterializationPlan(
    plan: ModMaterializationPlan,
    backupRoot: File,
    install: ModInstall,
    allowOverwrite: Boolean,
): ModPlacementResult {
    // An incomplete plan returns before mkdirs or any operation runs, so nothing on disk is
    // touched.
    if (!plan.isComplete) {
        return ModMaterializer.blockedResult(plan)
    }

    var filesCreated = 0
    var filesSkipped = 0
    var filesBackedUp = 0
    // Plan errors carry into the result. Per-operation failures are added keyed by absolute target
    // path, so a later failure on the same path replaces the earlier message.
    val errors = plan.errors.toMutableMap()
    val manifests = mutableListOf<ModPlacementManifest>()
    // One set is shared by every OVERWRITE_COPY operation in this apply, so copyWithBackups sees
    // targets written earlier in the same pass.
    val targetsWrittenThisApply = mutableSetOf<String>()
    backupRoot.mkdirs()

    for (operation in plan.operations) {
        try {
            when (operation.mode) {
                ModPlacementMode.SYMLINK -> {
                    if (ModMaterializer.ensureSymlink(operation.target, operation.source)) filesCreated++ else filesSkipped++
                }
                ModPlacementMode.COPY -> {
                    if (ModMaterializer.copyWithoutOverwrite(operation.target, operation.source, install.installId)) filesCreated++ else filesSkipped++
                }
                ModPlacementMode.OVERWRITE_COPY -> {
                    val result = ModMaterializer.copyWithBackups(
                        install = install,
                        target = operation.target,
                        source = operation.source,
                        backupRoot = backupRoot,
                        allowOverwrite = allowOverwrite,
                        targetsWrittenThisApply = targetsWrittenThisApply,
                    )
                    filesCreated += result.created
                    filesBackedUp += result.backedUp
                    manifests += result.manifests
                }
            }
        } catch (e: Exception) {
            // A failure is recorded and the loop goes on. Operations that already succeeded stay
            // in place and are not rolled back.
            errors[operation.target.absolutePath] = "${e::class.simpleName}: ${e.message}"
        }
    }

    return ModPlacementResult(
        filesCreated = filesCreated,
        filesSkipped = filesSkipped,
        filesBackedUp = filesBackedUp,
        errors = errors,
        manifests = manifests,
    )
}
