package app.jalmetra.theme

/**
 * Browses the theme store: a page of listings, optionally narrowed by [query].
 */
suspend fun storeList(query: String?, page: Int): List<StoreTheme> =
    ThemeStoreClient.list(query, page)
