/*
 * Brings an already applied mod that has no ownership record yet under file tracking, running on
 * the IO dispatcher. It rebuilds the placement plan from the install and recipes and checks the
 * deployed targets. Only if both pass does it write a new ownership record built from the plan,
 * the stored overwrite manifests, the profile and the priority.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NexusModManager.adoptHistoricalDeployment(
    context: Context,
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String?,
    profileId: String,
    priority: Int,
): ModPlacementResult = withContext(Dispatchers.IO) {
    val ownershipRoot = cacheRoot(context, install.appId)
    // Only an install with status APPLIED and no existing ownership record qualifies. Anything
    // else returns zero counts and one error keyed by the mod name.
    if (
        install.status != "APPLIED" ||
        ModOwnershipStore.read(ownershipRoot, install.installId) != null
    ) {
        return@withContext ModPlacementResult(
            0,
            0,
            0,
            mapOf(
                install.modName to
                    "File tracking setup is only available for an older applied mod that is not tracked yet",
            ),
            emptyList(),
        )
    }
    val plan = ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix)
    val verification = ModDeploymentVerifier.verify(plan)
    // An incomplete plan or a failed verification stops here, before any record is written. Plan
    // errors and verification issues keyed by target path are merged, and on a shared key the
    // verification message wins.
    if (!plan.isComplete || !verification.successful) {
        val incompleteErrors = plan.errors
        val inaccessibleErrors = verification.issues.associate { it.targetPath to "${it.type}: ${it.detail}" }
        return@withContext ModPlacementResult(
            0,
            0,
            0,
            incompleteErrors + inaccessibleErrors,
            emptyList(),
        )
    }
    val overwrites = dao(context).getOverwriteManifests(install.installId)
    ModOwnershipStore.create(
        install.appId,
        plan,
        overwrites,
        profileId,
        priority,
    ).also { ModOwnershipStore.write(ownershipRoot, it) }
    // Only the second count is set, to the number of planned files.
    ModPlacementResult(0, plan.files.size, 0, emptyMap(), emptyList())
}
