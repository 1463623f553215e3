/*
 * Installs, one at a time, the manifest components that a config still needs, and mirrors progress
 * into a per-app install-state indicator on the main thread. BestConfigService supplies the
 * install requests, and the indicator first shows an indeterminate state (progress -1f) naming the
 * current entry. ManifestInstaller reports progress that is clamped and pushed through a child
 * scope. Each result message goes to a snackbar, and the first failure stops the loop. A finally
 * block cancels pending progress updates and hides the indicator.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.BestConfigService
import app.jalmetra.utils.ManifestInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Returns true when nothing is missing or every request succeeds, and false at the first failure,
 * which leaves later requests uninstalled.
 */
internal suspend fun installMissingComponentsForConfig(
    context: Context,
    gameId: Int,
    configJson: JsonObject,
    matchType: String,
    matchedGpu: String = "",
    preserveConfigValues: Boolean = false,
): Boolean {
    val installRequests =
        BestConfigService.resolveMissingManifestInstallRequests(
            context = context,
            config = configJson,
            targetTier = matchType,
            targetGpuName = matchedGpu,
            preferBaseConfigComponents = preserveConfigValues,
        )

    // Returning here shows no indicator, so there is nothing to hide.
    if (installRequests.isEmpty()) {
        return true
    }

    // Progress updates run in their own child scope so they can be cancelled once installation ends.
    val progressJob = SupervisorJob(currentCoroutineContext()[Job])
    // Its parent is the caller's Job, so cancelling the caller also cancels queued progress
    // updates.
    val progressScope = CoroutineScope(currentCoroutineContext() + progressJob)

    return try {
        withContext(Dispatchers.Main.immediate) {
            BaseAppScreen.showKnownConfigInstallState(
                appId = gameId,
                installState = KnownConfigInstallState(
                    active = true,
                    progress = -1f,
                    entryName = installRequests.first().entry.name,
                ),
            )
        }

        for (request in installRequests) {
            val entryName = request.entry.name

            withContext(Dispatchers.Main.immediate) {
                BaseAppScreen.showKnownConfigInstallState(
                    appId = gameId,
                    installState = KnownConfigInstallState(
                        active = true,
                        progress = -1f,
                        entryName = entryName,
                    ),
                )
            }

            val result = ManifestInstaller.installManifestEntry(
                context = context,
                entry = request.entry,
                isDriver = request.isDriver,
                contentType = request.contentType,
            ) { progress ->
                val clamped = progress.coerceIn(0f, 1f)
                // Each callback launches a separate UI update, and a reported 1.3f is shown as
                // 1.0.
                progressScope.launch(Dispatchers.Main.immediate) {
                    BaseAppScreen.showKnownConfigInstallState(
                        appId = gameId,
                        installState = KnownConfigInstallState(
                            active = true,
                            progress = clamped,
                            entryName = entryName,
                        ),
                    )
                }
            }
            SnackbarManager.show(result.message)
            if (!result.success) {
                return false
            }
        }
        true
    } finally {
        // Cancelling before hiding stops a late queued progress update from showing the state
        // again after it is hidden.
        progressJob.cancel()
        // NonCancellable lets the hide still run when the caller was cancelled.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            BaseAppScreen.hideKnownConfigInstallState(gameId)
        }
    }
}

/**
 * An installed app that is still downloading gives false.
 */
internal fun canShowUpdatePending(
    isInstalled: Boolean,
    isDownloading: Boolean,
): Boolean = isInstalled && !isDownloading
