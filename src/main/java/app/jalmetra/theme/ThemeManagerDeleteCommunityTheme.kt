package app.jalmetra.theme

import app.jalmetra.theme.ThemeManager.community
import app.jalmetra.theme.ThemeManager.communitySeen
import app.jalmetra.theme.ThemeManager.entries
import app.jalmetra.theme.ThemeManager.mutex
import app.jalmetra.theme.ThemeManager.relistLocked
import app.jalmetra.theme.ThemeManager.saveLocked
import kotlinx.coroutines.sync.withLock

/**
 * Deletes a community theme through the community client, forgets that it was
 * seen, and clears its community identity from any installed entry that
 * carries it. A pending update is kept only on entries that have a storeId.
 */
internal suspend fun deleteCommunityTheme(communityId: String) {
    // Runs outside the lock and before local changes; if it throws, communitySeen and the entries
    // stay untouched.
    community.delete(communityId)
    communitySeen.remove(communityId)
    mutex.withLock {
        var changed = false
        entries.forEach { e ->
            if (e.communityId != communityId) return@forEach
            e.communityId = null
            e.communityVersion = null
            e.communityInstalled = false
            e.communityMine = false
            // An entry with a storeId keeps its pending update; any other entry has it reset to
            // null.
            e.updateAvailable = if (e.storeId != null) e.updateAvailable else null
            changed = true
        }
        // Nothing is saved or relisted when no entry carried this communityId.
        if (changed) {
            saveLocked()
            relistLocked()
        }
    }
}
