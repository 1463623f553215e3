package app.jalmetra.theme

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Check every store-installed and community-installed theme against the latest version
 * and flag the ones that have moved on. Failures are logged; a theme whose check fails
 * is left as it was.
 *
 * It does not download anything.
 */
internal suspend fun ThemeManager.checkForUpdates() {
    // Snapshot under the lock. The network calls below run without holding it.
    val targets = mutex.withLock {
        entries.mapNotNull { e -> e.storeId?.let { Triple(e.id, it, e.storeVersion) } }
    }
    val communityTargets = mutex.withLock {
        entries.filter { it.communityInstalled && it.communityId != null }
            .map { Triple(it.id, it.communityId!!, manifests[it.id]?.label ?: it.id) }
    }
    if (targets.isEmpty() && communityTargets.isEmpty()) return

    val found = HashMap<String, String?>()
    for ((id, theatreId, installed) in targets) {
        val latest = try {
            ThemeStoreClient.details(theatreId)?.first?.version
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: update check for $id failed")
            // This id stays out of found, so its current flag is kept.
            continue
        }
        // `null` means "checked, and up to date" - the map records an answer either way.
        found[id] = latest?.takeIf { StoreVersion.isNewer(it, installed) }
    }

    val communityLatest = HashMap<String, Int>()
    for ((id, cloudId, label) in communityTargets) {
        // Ask for a fresh page first and fall back to what has already been seen.
        // Search by this entry's name, not its author.
        val theme = try {
            community.list(label, 1, CommunitySort.POPULAR, false)
                .themes.onEach { communitySeen[it.id] = it }
                .firstOrNull { it.id == cloudId }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: community update check for $id failed")
            null
        }
            ?: communitySeen[cloudId]
            ?: continue
        communityLatest[id] = theme.version
    }

    mutex.withLock {
        // Entries removed while the lock was released are skipped.
        for ((id, v) in found) entries.find { it.id == id }?.updateAvailable = v
        for ((id, v) in communityLatest) {
            entries.find { it.id == id }?.let { it.updateAvailable = communityUpdate(v, it.communityVersion) }
        }
        relistLocked()
    }
}
