/*
 * Holds the sound store list's paging state: a search query, loaded items, current page, loading,
 * error and end flags, plus a list of in-progress installs.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.StoreTheme

/** Same fields as `StoreState`, without the target filter and compat table. */
internal class SoundStoreState : StorePaging {
    /**
     * Each property is snapshot state, so any write recomposes the composables that read it.
     */
    var query by mutableStateOf("")
    override val items = mutableStateListOf<StoreTheme>()
    override var page by mutableStateOf(0)
    override var loading by mutableStateOf(false)
    override var error by mutableStateOf<String?>(null)
    override var endReached by mutableStateOf(false)
    override var loaded by mutableStateOf(false)
    /**
     * A snapshot list, so adding or removing entries also triggers recomposition.
     */
    val installing = mutableStateListOf<String>()
}
