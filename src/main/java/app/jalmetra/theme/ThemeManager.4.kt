package app.jalmetra.theme

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow

object ThemeManager {

    private lateinit var appContext: Context

    // ── community share state ─────────────────────────────────────────────
    /** Sharer handle, stored in its normalized form. */
    private val _shareDisplayName = MutableStateFlow<String?>(null)
    /**
     * Volatile so callers on other threads see the latest assigned map without taking a lock.
     */
    @Volatile private var shareInfo: Map<String, ShareInfo> = emptyMap()

    private class ShareInfo(
        val spec: ThemeSpec,
        val shared: ThemeSpec,
        val blocker: ShareBlocker?,
    )

    /** Downloads a community theme into a temporary zip and installs it enabled; the zip is always removed. */
    private suspend fun downloadCommunity(theme: CommunityTheme, forceId: String?): InstalledTheme {
        val zip = File(appContext.cacheDir, "theme-community-${System.nanoTime()}.zip")
        try {
            community.download(theme.id, zip)
            // Community installs are always enabled and carry no store theme.
            return installZip(zip, theme.name, true, null, forceId, theme)
        } finally {
            zip.delete()
        }
    }

    suspend fun communityTerms(): Result<CommunityTerms> =
        communityOp("communityTerms", "server", false) { community.terms() }

    suspend fun setShareDisplayName(name: String?) {
        op("setShareDisplayName") { saveShareDisplayNameLocked(name) }
    }

    private fun saveShareDisplayNameLocked(name: String?) {
        val n = ShareDisplayName.normalize(name)
        // The comparison uses the normalized form, so any input that normalizes to the stored
        // handle returns here without calling saveLocked.
        if (n == _shareDisplayName.value) return
        _shareDisplayName.value = n
        saveLocked()
    }

    /** The theme's share blocker; [ShareBlocker.EMPTY] when nothing is known about [id]. */
    fun shareBlocker(id: String): ShareBlocker? =
        shareInfo[id]?.blocker ?: if (shareInfo.containsKey(id)) null else ShareBlocker.EMPTY

    suspend fun shareTheme(
        id: String?,
        name: String?,
        description: String?,
        authorName: String?,
        termsVersion: String?,
    ): Result<CommunityTheme> =
        communityOp("shareTheme", "invalid_theme", true) {
            community.share(name, authorName, description, id, termsVersion)
        }

    suspend fun deleteCommunityTheme(id: String?): Result<Unit> =
        communityOp("deleteCommunityTheme", "server", true) { community.delete(id) }

    suspend fun reportCommunityTheme(id: String?, reason: String?, details: String?): Result<Unit> =
        communityOp("reportCommunityTheme", "server", true) { community.report(id, reason, details) }

    /** Downloads a store theme's blob into a temporary zip and installs it; the zip is always removed. */
    private suspend fun downloadAndInstall(t: StoreTheme, enable: Boolean, forceId: String? = null): InstalledTheme {
        // A theme without a blob id fails here, before any temporary file exists.
        val blob = t.downloadBlobId ?: throw IOException("Theme ${t.name} has no download")
        // The nanoTime suffix gives each call its own file name in the cache dir.
        val zip = File(appContext.cacheDir, "theme-store-${System.nanoTime()}.zip")
        try {
            ThemeStoreClient.downloadBlob(blob, zip)
            return installZip(zip, t.name, enable, t, forceId)
        } finally {
            zip.delete()
        }
    }

    /** Extracts [zip] into a fresh work dir, installs the theme root found there, then removes the work dir. */
    private suspend fun installZip(
        zip: File,
        fallbackName: String,
        enable: Boolean,
        store: StoreTheme?,
        forceId: String? = null,
        community: CommunityTheme? = null,
    ): InstalledTheme {
        val work = newWorkDir()
        try {
            ThemeZip.extract(zip, work)
            // A zip holding neither file throws here, and the finally block still removes the
            // extracted files.
            val root = ThemeZip.findThemeRoot(work) ?: throw IOException("No theme.json or theme.css in the zip")
            return installFolder(root, fallbackName, enable, store, forceId, community)
        } finally {
            // Runs whether installFolder returns or throws, so nothing under root is left on disk
            // after this call.
            work.deleteRecursively()
        }
    }
}
