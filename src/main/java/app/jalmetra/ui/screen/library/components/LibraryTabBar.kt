/*
 * Draws the library's header row: a left arrow, a horizontally scrolling strip of filter chips for
 * the tabs the caller passes in, a right arrow, and then the sort, layout and settings buttons.
 * The composable keeps no state of its own. The selected tab, the visible tabs and the counts come
 * in as parameters, and every click goes back out through a callback. This means the caller
 * decides what the arrows step to and which tab a chip click selects.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.enums.LibraryTab
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.TabSoundOnChange

/** Each tab's label. */
private val LibraryTab.labelRes: Int
    get() = when (this) {
        // This `when` lists every LibraryTab value and has no else branch, so adding a tab value
        // stops compilation here until the new tab gets a label.
        LibraryTab.ALL -> R.string.tab_all
        LibraryTab.STEAM -> R.string.tab_steam
        LibraryTab.GOG -> R.string.tab_gog
        LibraryTab.EPIC -> R.string.tab_epic
        LibraryTab.AMAZON -> R.string.tab_amazon
        LibraryTab.LOCAL -> R.string.tab_local
    }

/**
 * The library's tabs with their game counts (unless the theme hides them), stepped through with
 * the arrows (a gamepad's shoulder buttons), then the sort, layout and settings buttons.
 */
@Composable
fun LibraryTabBar(
    selectedTab: LibraryTab,
    visibleTabs: List<LibraryTab>,
    tabCounts: Map<LibraryTab, Int>,
    onTabSelected: (LibraryTab) -> Unit,
    onPreviousTab: () -> Unit,
    onNextTab: () -> Unit,
    onSortClick: () -> Unit,
    onLayoutClick: () -> Unit,
    onSettingsClick: () -> Unit,
    isListLayout: Boolean = false,
) {
    // This is called with the current tab on every composition, before the row is drawn. Chip
    // clicks and arrow steps reach it the same way, as a new selectedTab from the caller.
    TabSoundOnChange(selectedTab)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The arrows only call back; they do not work out the neighbouring tab. Wrapping at the
        // ends and skipping hidden tabs are left to onPreviousTab and onNextTab.
        IconButton(onClick = onPreviousTab) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.library_previous_tab))
        }
        // weight(1f) gives the chip strip whatever width the five icon buttons leave. The buttons
        // keep their size while the chips scroll.
        LazyRow(Modifier.weight(1f)) {
            // Only visibleTabs are drawn, in list order. selectedTab need not be among them, and
            // in that case no chip shows as selected.
            items(visibleTabs) { tab ->
                val label = PluviaTheme.tabText(stringResource(tab.labelRes))
                // The count is appended in brackets only when tabCounts has an entry for the tab
                // and the theme does not hide counts, e.g. "Steam (12)". A missing entry leaves
                // the bare label, while a count of 0 still shows as "(0)". Only the selected chip
                // gets the theme's selected font weight; the others use the default.
                FilterChip(
                    selected = tab == selectedTab,
                    onClick = { onTabSelected(tab) },
                    label = {
                        Text(
                            tabCounts[tab]?.takeUnless { PluviaTheme.hideTabCounts }?.let { "$label ($it)" } ?: label,
                            fontWeight = if (tab == selectedTab) PluviaTheme.selectedWeight(null) else null,
                        )
                    },
                )
            }
        }
        IconButton(onClick = onNextTab) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.library_next_tab))
        }
        IconButton(onClick = onSortClick) {
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = stringResource(R.string.options_sort_by))
        }
        // The icon shows the layout a click switches to: the grid icon while the list layout is
        // on, and the list icon otherwise.
        IconButton(onClick = onLayoutClick) {
            Icon(
                if (isListLayout) Icons.Default.GridView else Icons.AutoMirrored.Filled.ViewList,
                contentDescription = stringResource(R.string.library_layout),
            )
        }
        IconButton(onClick = onSettingsClick) {
            Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
        }
    }
}
