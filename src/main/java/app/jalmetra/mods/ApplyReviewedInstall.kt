/*
 * Passes every argument unchanged to applyInstallLocked, so this entry point adds no logic of its
 * own. The reviewed plan and the optional checkpoint hook, which defaults to null, are forwarded
 * exactly as given.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

suspend fun NexusModManager.applyInstall(
    context: Context,
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String?,
    allowOverwrite: Boolean,
    saveLastPlacement: Boolean,
    preserveStatusOnError: Boolean,
    profileId: String,
    priority: Int,
    reviewedPlan: ModInstallPlan?,
    checkpointHook: ((ModDeploymentCheckpoint) -> Unit)? = null,
): ModPlacementResult = applyInstallLocked(
    context,
    install,
    recipes,
    gameRootDir,
    winePrefix,
    allowOverwrite,
    saveLastPlacement,
    preserveStatusOnError,
    profileId,
    priority,
    reviewedPlan,
    checkpointHook,
)
