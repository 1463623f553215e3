/*
 * Runs journal reconciliation for one app's cache root on the IO dispatcher, returning the
 * journals the store reports.
 */
package app.jalmetra.mods

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reconcilePendingDeploymentsForApp(
    context: Context,
    appId: String,
): List<ModDeploymentJournal> = withContext(Dispatchers.IO) {
    ModDeploymentJournalStore.reconcile(NexusModManager.cacheRoot(context, appId))
}
