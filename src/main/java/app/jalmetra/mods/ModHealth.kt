package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstallStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What repairs a mod's deployment. */
enum class ModHealthAction { REAPPLY_MISSING, REBUILD_PROFILE, ADOPT_OWNERSHIP, RESTORE_PREVIOUS, RECONFIGURE, REVIEW_PLACEMENT }

/** A fault in one mod's deployment and the action that repairs it. */
data class ModHealthIssue(
    val installId: String,
    val modName: String,
    val detail: String,
    val targetPaths: List<String>,
    val recommendedAction: ModHealthAction,
)

data class ModHealthReport(val issues: List<ModHealthIssue>) {
    val healthy: Boolean get() = issues.isEmpty()
}

/**
 * Checks each deployed mod of the game against the record of the files it owns: a deploy cut off
 * part-way wants its previous deployment back, a deployed mod without a record wants one (adopt),
 * files gone want reapplying, a file another deployed mod wrote over wants the profile's order
 * applied again, and a file changed otherwise wants its placement reviewed.
 */
suspend fun NexusModManager.checkInstallHealthForApp(
    context: Context,
    appId: String,
    gameRootDir: java.io.File,
    winePrefix: String,
): ModHealthReport = withContext(Dispatchers.IO) {
    val root = cacheRoot(context, appId)
    val interrupted = ModDeploymentJournalStore.reconcile(root).map { it.installId }.toSet()
    val installs = dao(context).getInstallsForApp(appId).filter { it.status == ModInstallStatus.APPLIED.name }
    val manifests = installs.associate { it.installId to ModOwnershipStore.read(root, it.installId) }
    val owners = manifests.values.filterNotNull().filter { it.state == ModOwnershipState.ACTIVE }
        .flatMap { m -> m.files.filter { it.active }.map { it.normalizedTargetKey to m } }
        .groupBy({ it.first }, { it.second })
    val issues = installs.mapNotNull { install ->
        val manifest = manifests[install.installId]
        fun issue(detail: String, targets: List<String>, action: ModHealthAction) =
            ModHealthIssue(install.installId, install.modName, detail, targets, action)
        when {
            install.installId in interrupted || manifest?.state == ModOwnershipState.RECOVERY_REQUIRED ->
                issue("Its last deploy was cut off", emptyList(),
                    if (ModOwnershipStore.readPrevious(root, install.installId) != null) ModHealthAction.RESTORE_PREVIOUS else ModHealthAction.REVIEW_PLACEMENT)
            manifest == null -> issue("Its deployed files are not tracked", emptyList(), ModHealthAction.ADOPT_OWNERSHIP)
            else -> {
                val problems = ModDeploymentVerifier.verifyPresence(manifest).issues
                val missing = problems.filter { it.type == ModVerificationIssueType.MISSING }
                val changed = problems.filter { it.type == ModVerificationIssueType.MODIFIED }
                val overlaid = changed.filter { problem ->
                    owners[WindowsPathIdentity.absoluteKey(java.io.File(problem.targetPath))].orEmpty().any { it.installId != install.installId }
                }
                when {
                    missing.isNotEmpty() -> issue("${missing.size} deployed files are missing", missing.map { it.targetPath }, ModHealthAction.REAPPLY_MISSING)
                    overlaid.isNotEmpty() -> issue("${overlaid.size} files were written over by another mod", overlaid.map { it.targetPath }, ModHealthAction.REBUILD_PROFILE)
                    changed.isNotEmpty() -> issue("${changed.size} deployed files were changed", changed.map { it.targetPath }, ModHealthAction.REVIEW_PLACEMENT)
                    else -> null
                }
            }
        }
    }
    ModHealthReport(issues)
}
