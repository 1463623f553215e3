package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/** One page of community themes for the browser. */
internal suspend fun ThemeManager.communityList(
  query: String,
  page: Int,
  sort: CommunitySort,
  mineOnly: Boolean,
): CommunityPage {
  val result = community.list(query, page, sort, mineOnly)
  // Cache every listed theme so that update checks can fall back to it.
  result.themes.forEach { communitySeen[it.id] = it }
  // Fold what we just learned about our own uploads and latest versions into what
  // we know about installs.
  var changed = false
  mutex.withLock {
    for (t in result.themes) {
      // Every entry with this community id is updated, not only the first.
      for (e in entries) {
        if (e.communityId != t.id) continue
        if (e.communityMine != t.mine) {
          e.communityMine = t.mine
          changed = true
        }
        // Only installed themes can have an update.
        if (e.communityInstalled) {
          val next = communityUpdate(t.version, e.communityVersion)
          if (next != e.updateAvailable) {
            e.updateAvailable = next
            changed = true
          }
        }
      }
    }
    // Save and relist only on a real change, so plain browsing writes nothing.
    if (changed) {
      saveLocked()
      relistLocked()
    }
  }
  return result
}
