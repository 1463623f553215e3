/*
 * Holds the theme store's paging state: the StorePaging fields, a search query, in-progress
 * installs, an optional target filter and an optional compatibility table.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeCompatTable

internal class StoreState : StorePaging {
    var query by mutableStateOf("")
    override val items = mutableStateListOf<StoreTheme>()
    override var page by mutableStateOf(0)
    override var loading by mutableStateOf(false)
    override var error by mutableStateOf<String?>(null)
    override var endReached by mutableStateOf(false)
    override var loaded by mutableStateOf(false)
    val installing = mutableStateListOf<String>()
    /**
     * Starts null, as compat does, until a caller assigns a value.
     */
    var targetFilter by mutableStateOf<String?>(null)
    var compat by mutableStateOf<ThemeCompatTable?>(null)
}
