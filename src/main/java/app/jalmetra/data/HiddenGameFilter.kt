package app.jalmetra.data

/**
 * Whether a game row passes the hidden-games filter.
 *
 * - **Hidden collection selected** — every item passes.
 * - **Show hidden by default** — every item passes.
 * - **Otherwise** — items the user has hidden are filtered out.
 */
object HiddenGameFilter {

    fun passesSteam(
        appId: Int,
        hiddenAppIds: Set<Int>,
        showHiddenByDefault: Boolean,
        hiddenCollectionSelected: Boolean,
    ): Boolean {
        // Either flag lets every row through without consulting hiddenAppIds.
        if (showHiddenByDefault || hiddenCollectionSelected) return true
        return appId !in hiddenAppIds
    }

    /**
     * GOG rows carry their own hidden flag; collection selection is not considered here.
     */
    fun passesGog(
        isHidden: Boolean,
        showHiddenByDefault: Boolean,
    ): Boolean {
        if (showHiddenByDefault) return true
        return !isHidden
    }
}
