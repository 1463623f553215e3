package app.jalmetra.ui.model

import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.ui.enums.SortOption

/** Pure helpers for sort / compatibility ordering of library items. */
object LibrarySortUtils {
    /** The shelf sort (or recently played) overrides the user's sort choice when the shelf is active. */
    fun effectiveSortOption(
        shelf: Boolean,
        userSort: SortOption,
        shelfSort: SortOption?,
    ): SortOption =
        if (shelf) {
            // A shelf with no sort of its own falls back to recently played and never uses
            // userSort.
            shelfSort ?: SortOption.RECENTLY_PLAYED
        } else {
            userSort
        }

    /**
     * Installed games first, then by the sort priority of the loaded community
     * compatibility verdict (6 when no verdict is loaded), then alphabetical.
     */
    fun <T> compatibilityComparator(
        name: (T) -> String,
        isInstalled: (T) -> Boolean,
        summary: (T) -> CommunityCompatibilitySummary?,
    ): Comparator<T> =
        compareBy<T> { if (isInstalled(it)) 0 else 1 }
            .thenBy { item ->
                if (isInstalled(item)) {
                    // All installed items share this key, so they are ordered by name alone and
                    // their verdicts are never read.
                    0
                } else {
                    // A summary whose verdict isn't loaded counts the same as having no summary,
                    // so it falls into the 6 bucket.
                    summary(item)?.takeIf { it.verdictLoaded }?.verdict?.sortPriority ?: 6
                }
            }
            .thenBy { name(it).lowercase() }

    /** Installed games first, then most recently played, then alphabetical. */
    fun <T> recentlyPlayedComparator(
        name: (T) -> String,
        isInstalled: (T) -> Boolean,
        lastPlayed: (T) -> Long,
    ): Comparator<T> =
        compareBy<T> { if (isInstalled(it)) 0 else 1 }
            .thenByDescending { lastPlayed(it) }
            .thenBy { name(it).lowercase() }
}
