/*
 * Fetches one page of store themes; unlike the community loader, the query is passed untrimmed.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun loadStorePage(query: String, nextPage: Int): Result<List<StoreTheme>> =
    ThemeManager.storeList(query, nextPage)
