package app.jalmetra.theme

import java.io.File
import kotlinx.coroutines.sync.withLock

/**
 * Uploads an installed theme to the community store.
 *
 * A theme that is already **its owner's own community post** is *re-published*,
 * not duplicated: the upload carries that post's id so the store replaces it in place.
 * Any other theme is uploaded as a fresh post.
 */
suspend fun ThemeManager.shareTheme(
    name: String,
    authorName: String,
    description: String,
    id: String,
    termsVersion: String,
): CommunityTheme {
    if (name.trim().isEmpty()) throw CommunityException("invalid_theme", "The theme needs a name")
    // Snapshot what the upload needs under the lock. The upload itself runs unlocked, so the lock
    // is never held across network calls.
    val (info, version, linkedShareId) = mutex.withLock {
        val current = entries.firstOrNull { it.id == id }
            ?: throw CommunityException("not_found", "No theme $id")
        // Only link to the existing post when it is ours: the last seen listing decides,
        // and without one the entry's own flag does.
        val seen = current.communityId?.let { communitySeen[it] }
        val proven = if (seen != null) seen.mine else current.communityMine
        val linked = if (proven) current.communityId else null
        val info = shareInfo[id] ?: throw CommunityException("invalid_theme")
        // Without a manifest, the package version defaults to "v1.0".
        Triple(info, manifests[id]?.version ?: "v1.0", linked)
    }
    when (info.blocker) {
        ShareBlocker.EMPTY -> throw CommunityException("invalid_theme")
        ShareBlocker.TOO_LARGE -> throw CommunityException("too_large")
        null -> Unit
    }
    val spec = info.shared
    fun meta(replaces: String?) = CommunityThemeClient.uploadMeta(
        name.trim(),
        description.trim(),
        authorName.trim(),
        if (CommunityThemeClient.previewFits(spec)) spec else null,
        replaces,
        termsVersion,
    )

    // nanoTime keeps concurrent shares from writing the same cache file.
    val file = File(appContext.cacheDir, "theme-share-${System.nanoTime()}.zip")
    val result: CommunityTheme
    try {
        CommunityThemePackage.write(
            spec = spec,
            title = name.trim(),
            author = authorName.trim(),
            version = version,
            description = description.trim(),
            out = file,
        )
        // 5 MiB upload limit
        if (file.length() > 5_242_880L) {
            throw CommunityException("too_large")
        }
        // Read once, so a retried upload sends identical bytes.
        val bytes = file.readBytes()
        val uploaded = try {
            try {
                community.upload(meta(linkedShareId), bytes)
            } catch (e: CommunityException) {
                // A stale link — the server has no such post. Fall back to a fresh post once.
                if (linkedShareId != null && e.code == "not_found") {
                    community.upload(meta(null), bytes)
                } else {
                    throw e
                }
            }
        } catch (e2: CommunityException) {
            if (e2.code == "terms_outdated" || e2.code == "terms_required") {
                // Drop the cached terms so the next check fetches them again.
                communityTermsCache = null
            }
            throw e2
        }
        result = CommunityTheme(
            id = uploaded.id,
            name = name.trim(),
            description = description.trim().takeIf { it.isNotEmpty() },
            uploadAuthor = authorName.trim().takeIf { it.isNotEmpty() },
            version = uploaded.version,
            downloads = communitySeen[uploaded.id]?.downloads ?: 0,
            sizeBytes = bytes.size.toLong(),
            preview = spec.copy(backgroundImage = null, backgroundVideo = null).takeIf { !it.isEmpty() },
            mine = true,
        )
    } finally {
        // Runs on success and failure alike, so no zip is left in the cache.
        file.delete()
    }
    // Remember what we posted, so its listing reads as ours.
    communitySeen[result.id] = result
    mutex.withLock {
        // Look the entry up again, since it may have been removed while the lock was released. If
        // it is gone, only the display name is saved and no relist happens.
        val entry = entries.firstOrNull { it.id == id }
        entry?.let {
            it.communityId = result.id
            it.communityVersion = result.version
            it.communityMine = true
            it.communityInstalled = false
            it.updateAvailable = null
        }
        _shareDisplayName.value = ShareDisplayName.normalize(authorName)
        saveLocked()
        if (entry != null) {
            relistLocked()
        }
    }
    return result
}
