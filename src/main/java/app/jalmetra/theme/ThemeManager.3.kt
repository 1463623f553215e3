package app.jalmetra.theme

import android.net.Uri
import app.jalmetra.PrefManager
import java.util.concurrent.ConcurrentHashMap

/**
 * App-wide singleton for theming: installed themes and their options, the theme store
 * and the community theme share.
 */
object ThemeManager {

    /**
     * Community listings already seen, keyed by community id. Lets [sharedListing]
     * resolve a listing without fetching it again.
     */
    private val communitySeen = ConcurrentHashMap<String, CommunityTheme>()

    /** Sets the font for option [key] of theme [themeId] from [uri]. */
    suspend fun setFont(themeId: String, key: String?, uri: Uri?): Result<Unit> =
        op("setFont") { setFontBlock(themeId, key, uri) }

    /** Clears every chosen option, color, image and font of theme [id] and deletes its state dir. */
    suspend fun resetOptions(id: String) {
        edit("resetOptions", id) { entry ->
            entry.choices.clear(); entry.colors.clear(); entry.images.clear(); entry.fonts.clear()
            // Stored files for the theme are removed along with the cleared choices, colors,
            // images and fonts.
            stateDir(id).deleteRecursively()
        }
    }

    /** Writes the starter theme out as a `.zip` to [destZip]. */
    suspend fun exportStarterTheme(destZip: Uri): Result<Unit> =
        op("exportStarterTheme") { exportStarterThemeBlock(destZip) }

    // ---- theme store ------------------------------------------------------

    /** Fetches one page of the theme store matching [query]. */
    suspend fun storeList(query: String, page: Int): Result<List<StoreTheme>> =
        op("storeList") { storeListBlock(query, page) }

    /** Downloads and installs [theme] from the store. */
    suspend fun installFromStore(theme: StoreTheme): Result<InstalledTheme> =
        op("installFromStore") { installFromStoreBlock(theme) }

    /** Checks installed store themes for newer versions; a failure is ignored. */
    suspend fun checkForUpdates() {
        // The Result from op is dropped, so a failed update check leaves no trace for the caller.
        op("checkForUpdates") { checkForUpdatesBlock() }
    }

    /** Community update rule, delegated to [CommunityThemeClient]. */
    internal fun communityUpdate(listed: Int, installed: Int?) =
        CommunityThemeClient.updateVersion(listed, installed)

    /** Updates the installed store theme [themeId] from its current store listing. */
    suspend fun updateFromStore(themeId: String): Result<InstalledTheme> =
        op("updateFromStore") { updateFromStoreBlock(themeId) }

    // ---- community themes -------------------------------------------------

    /**
     * Keeps a [CommunityException] as it is; any other failure becomes one with the
     * [fallback] code.
     */
    private fun communityFailure(error: Throwable?, fallback: String): CommunityException =
        error as? CommunityException ?: CommunityException(fallback, error?.message)

    /**
     * Shared shape of every community call: fails with `unauthorized` when [requiresSignIn]
     * is set and nobody is signed in, otherwise runs [block] through [op] and maps a failure
     * through [communityFailure].
     */
    private suspend fun <T> communityOp(
        name: String,
        fallback: String,
        requiresSignIn: Boolean,
        block: suspend () -> T,
    ): Result<T> {
        // Checked before the block runs, so a signed-out call never reaches the network code and
        // always fails with the code "unauthorized".
        if (requiresSignIn && !isSignedIn()) {
            return Result.failure(CommunityException("unauthorized"))
        }
        // Successful results pass through unchanged. A failure that is already a
        // CommunityException keeps its code; any other becomes one with the fallback code and the
        // original message.
        return op(name, block).let { result ->
            result.exceptionOrNull()?.let { Result.failure(communityFailure(it, fallback)) } ?: result
        }
    }

    /**
     * Finds the community listing [communityId], first among the listings already seen,
     * else in the user's own listings.
     */
    suspend fun sharedListing(communityId: String): CommunityTheme? =
        communitySeen[communityId]
            ?: communityList("", 1, CommunitySort.NEW, true).getOrNull()
                ?.themes?.firstOrNull { it.id == communityId }

    /** Fetches one page of community themes; [mineOnly] lists the user's own and needs a sign-in. */
    suspend fun communityList(
        query: String,
        page: Int,
        sort: CommunitySort,
        mineOnly: Boolean = false,
    ): Result<CommunityPage> =
        communityOp("communityList", "server", mineOnly) {
            // mineOnly also decides whether a sign-in is needed, so only the user's own listings
            // need one. Non-community failures are reported with the code "server".
            communityListBlock(query, page, sort, mineOnly)
        }

    /** Downloads and installs the community theme [theme]. */
    suspend fun installFromCommunity(theme: CommunityTheme): Result<InstalledTheme> =
        communityOp("installFromCommunity", "invalid_theme", false) {
            // Installing needs no sign-in. Any failure that is not a CommunityException is
            // reported with the code "invalid_theme".
            installFromCommunityBlock(theme)
        }

    /** The signed-in state from the persisted JalmeTra pref. */
    fun isSignedIn(): Boolean = PrefManager.jalmeTraSignedIn.value
}
