package app.jalmetra.theme

import java.io.IOException
import kotlinx.coroutines.sync.withLock

/**
 * Re-downloads installed theme [id] and installs it in place. A community-installed theme goes
 * through the community download at the newest known version; any other theme is looked up in the
 * store by its store id. Returns the installed theme.
 */
internal suspend fun ThemeManager.updateFromStore(id: String): InstalledTheme {
    val communityRecord =
        mutex.withLock {
            val entry = entries.firstOrNull { it.id == id }
            val communityId = entry?.communityId
            // A theme with a store id takes the store path, even if it was community-installed.
            if (entry != null && communityId != null && entry.communityInstalled && entry.storeId == null) {
                // Prefer the parsed update version, then the recorded community version, then 1. A
                // higher seen version wins, so update "3" with seen 5 gives 5.
                val latest =
                    entry.updateAvailable?.toIntOrNull()
                        ?: entry.communityVersion
                        ?: 1
                val seen = communitySeen[communityId]
                CommunityTheme(
                    id = communityId,
                    name = manifests[id]?.label ?: id,
                    releaseVersion = maxOf(latest, seen?.version ?: 0),
                    mine = seen?.mine ?: entry.communityMine,
                )
            } else {
                null
            }
        }
    if (communityRecord != null) {
        downloadCommunity(communityRecord, id)
    } else {
        val storeId =
            mutex.withLock { entries.firstOrNull { it.id == id }?.storeId }
                ?: throw IllegalArgumentException("Theme $id was not installed from the store")
        val record = ThemeStoreClient.details(storeId)?.first ?: throw IOException("Theme $id is no longer in the store")
        downloadAndInstall(record, installAfter = false, targetId = id)
    }
    // Throws if the installed theme is not listed after the download.
    return _themes.value.first { it.id == id }
}
