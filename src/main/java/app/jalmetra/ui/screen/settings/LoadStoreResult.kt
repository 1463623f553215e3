/*
 * Fetches one page of sound store themes for the store's query, with surrounding whitespace
 * trimmed off.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun loadStoreResult(store: SoundStoreState, nextPage: Int): Result<List<StoreTheme>> =
    SoundPackManager.storeList(store.query.trim(), nextPage)
