package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.CommunitySort
import app.jalmetra.theme.CommunityTheme

/**
 * Search, paging, install and delete state of the community tab, as Compose state like
 * [StoreState]. [focusRow] is the row whose action button should take focus next.
 */
class CommunityState {
    var query by mutableStateOf("")
    var sort by mutableStateOf(CommunitySort.POPULAR)
    var mineOnly by mutableStateOf(false)
    val items = mutableStateListOf<CommunityTheme>()
    var page by mutableStateOf(0)
    var hasMore by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)
    val installing = mutableStateListOf<String>()
    val deleting = mutableStateListOf<String>()
    var focusRow by mutableStateOf<String?>(null)
}
