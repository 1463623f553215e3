/*
 * Builds the home screen from the library items and the daily pick it is given. It filters the
 * items by the chosen tab, orders them with LibrarySortUtils' comparators, and draws them as a
 * list or as a horizontally scrolling carousel of capsules. The tab bar drives three pieces of
 * screen state: tab, order and layout. The order and layout are written to PrefManager when they
 * change, and the tab is kept in saved state. In the carousel, each card's place in the viewport
 * is worked out again as the row scrolls and handed to the card's slot, and the daily pick, when
 * there is one, heads either layout.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.FeaturedCta
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.RecommendedGame
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.data.communityCompatibilityFor
import app.jalmetra.ui.data.statsFor
import app.jalmetra.ui.enums.LibraryTab
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.enums.SortOption
import app.jalmetra.ui.model.LibrarySortUtils
import app.jalmetra.ui.screen.library.components.AppItem
import app.jalmetra.ui.screen.library.components.CarouselItemSlotContent
import app.jalmetra.ui.screen.library.components.CarouselTiltInput
import app.jalmetra.ui.screen.library.components.LibraryTabBar
import app.jalmetra.ui.theme.PluviaTheme
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

/** Whether [this] belongs under [tab]. */
internal fun LibraryItem.isIn(tab: LibraryTab): Boolean = when (tab) {
    // Every item is under All, so All's count is the size of the whole library.
    LibraryTab.ALL -> true
    LibraryTab.STEAM -> gameSource == GameSource.STEAM
    LibraryTab.GOG -> gameSource == GameSource.GOG
    LibraryTab.EPIC -> gameSource == GameSource.EPIC
    LibraryTab.AMAZON -> gameSource == GameSource.AMAZON
    // The Local tab holds the custom games, the ones added from folders.
    LibraryTab.LOCAL -> gameSource == GameSource.CUSTOM_GAME
}

/** The library's order for [sort]: installed games first either way. */
internal fun librarySortComparator(sort: SortOption, state: LibraryState): Comparator<LibraryItem> = when (sort) {
    // The community verdict is looked up in the given state by appId, so this order follows
    // whatever verdicts that state holds.
    SortOption.COMPATIBILITY -> LibrarySortUtils.compatibilityComparator({ it.name }, { it.isInstalled }, { state.communityCompatibilityFor(it) })
    // A lastPlayed of 0 or less marks an item never played, which is how statsFor reads it too.
    SortOption.RECENTLY_PLAYED -> LibrarySortUtils.recentlyPlayedComparator({ it.name }, { it.isInstalled }, { it.lastPlayed })
}

/**
 * Home: the library's tabs (every store, then each), the day's GOG pick, and the games of the
 * chosen tab in the chosen order, as a tilting carousel of capsules or as a list. The layout is
 * the active theme's when it chose one, else the user's; both it and the order are kept.
 */
@Composable
fun LibraryScreen(
    libraryItems: List<LibraryItem>,
    dailyPick: RecommendedGame?,
    onNavigate: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // Only the tab is kept in saved state; the layout and the order are read from PrefManager and
    // written back to it instead.
    var tab by rememberSaveable { mutableStateOf(LibraryTab.ALL) }
    // A theme's own layout wins over the user's stored one unless the theme's is UNDECIDED. This
    // is read once, when the screen is first composed, so a theme change while it is shown doesn't
    // move it.
    var layout by remember {
        mutableStateOf(PrefManager.themedLibraryLayout.takeIf { it != PaneType.UNDECIDED } ?: PrefManager.libraryLayout)
    }
    var sort by remember { mutableStateOf(PrefManager.librarySort) }
    // One default state, with empty compatibility maps, lives as long as the screen; the cards and
    // the compatibility order both read this same object.
    val libraryState = remember { LibraryState() }
    val tabs = LibraryTab.visibleEntries
    // Counted over all items, not just the shown ones, so each tab shows its own total.
    val counts = tabs.associateWith { t -> libraryItems.count { it.isIn(t) } }
    // Filtered and sorted again only when the items, tab or order change; the state object is the
    // same every time, so it needs no key.
    val shown = remember(libraryItems, tab, sort) { libraryItems.filter { it.isIn(tab) }.sortedWith(librarySortComparator(sort, libraryState)) }
    Column(Modifier.fillMaxSize()) {
        // Previous and next wrap around the tabs. With the six tabs, previous from ALL gives (0 +
        // 6 − 1) % 6 = 5, which is LOCAL, and next from LOCAL gives (5 + 1) % 6 = 0, which is ALL;
        // adding the size first keeps the remainder from going negative. Sort steps through
        // SortOption in declaration order, wrapping, and layout toggles between LIST and
        // GRID_CAPSULE, each stored as it changes. When the screen is next built, a theme's own
        // layout takes precedence over the stored one again.
        LibraryTabBar(
            selectedTab = tab,
            visibleTabs = tabs,
            tabCounts = counts,
            onTabSelected = { tab = it },
            onPreviousTab = { tab = tabs[(tabs.indexOf(tab) + tabs.size - 1) % tabs.size] },
            onNextTab = { tab = tabs[(tabs.indexOf(tab) + 1) % tabs.size] },
            onSortClick = {
                sort = SortOption.entries[(sort.ordinal + 1) % SortOption.entries.size]
                PrefManager.librarySort = sort
            },
            onLayoutClick = {
                layout = if (layout == PaneType.LIST) PaneType.GRID_CAPSULE else PaneType.LIST
                PrefManager.libraryLayout = layout
            },
            onSettingsClick = onSettings,
            isListLayout = layout == PaneType.LIST,
        )
        // The folder button shows only on the Local tab, above its games.
        if (tab == LibraryTab.LOCAL) AddCustomGameFolderButton(Modifier.padding(horizontal = 16.dp))
        // Any layout other than LIST is drawn as the carousel.
        if (layout == PaneType.LIST) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                // The pick is the list's first row, so it scrolls away with the games.
                dailyPick?.let { item { DailyPickHero(it) } }
                // Rows are keyed by appId, which Compose requires to be unique; the store prefix
                // keeps the same id from two stores apart. Device compatibility is looked up by
                // the game's name, the community verdict by its appId.
                items(shown, key = { it.appId }) { item ->
                    AppItem(
                        appInfo = item,
                        onClick = { onNavigate(item.appId) },
                        paneType = PaneType.LIST,
                        compatibilityStatus = libraryState.compatibilityMap[item.name],
                        communityCompatibility = libraryState.communityCompatibilityFor(item),
                        stats = libraryState.statsFor(item),
                        isSteamInstalled = item.isInstalled,
                    )
                }
            }
        } else {
            // The carousel's row has a fixed height, which lets it sit inside this vertically
            // scrolling column below the pick.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                dailyPick?.let { Box(Modifier.padding(horizontal = 16.dp)) { DailyPickHero(it) } }
                LibraryCarousel(shown, libraryState, onNavigate)
            }
        }
    }
}

/** Where card [index] sits in the carousel's viewport. */
private fun tiltInput(listState: LazyListState, index: Int): CarouselTiltInput {
    // Read inside derivedStateOf, so each scroll or relayout works it out again.
    val info = listState.layoutInfo
    // A card out of view, or not laid out yet, counts as centred, at distance 0.
    val card = info.visibleItemsInfo.firstOrNull { it.index == index }
    // For example, a viewport from 0 to 1000 px has its centre at 500. A card at offset 600 and
    // 200 px wide has its centre at 700, so it sits 200 px right of centre; one at offset 200 sits
    // at −200.
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2f
    // The span is at least 1 px, so a row not yet measured never gives a zero span. The first card
    // counts as at the start only while the row is scrolled fully back.
    return CarouselTiltInput(
        distanceFromCenterPx = card?.let { it.offset + it.size / 2f - center } ?: 0f,
        viewportSpanPx = (info.viewportEndOffset - info.viewportStartOffset).toFloat().coerceAtLeast(1f),
        isFirstItemAtStart = index == 0 && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0,
    )
}

/** The games as capsules in a row that tilt and shrink away from its centre. */
@Composable
private fun LibraryCarousel(items: List<LibraryItem>, libraryState: LibraryState, onNavigate: (String) -> Unit) {
    // The row's scroll state is shared with every card's tiltInput.
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // The theme's tile size scales the cards, 2:3 capsules.
    val cardWidth = 150.dp * PluviaTheme.cardScale
    // At a card scale of 1, a card is 150 by 225 dp and the row is 225 + 2 × 12 = 249 dp tall.
    val cardHeight = cardWidth * 1.5f
    val spacing = 12.dp
    val cardTopPadding = 12.dp
    // The row is a card tall plus the top padding on both sides, so a card has room above and
    // below it.
    val containerHeight = cardHeight + cardTopPadding * 2
    LazyRow(
        state = listState,
        modifier = Modifier.fillMaxWidth().height(containerHeight),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        contentPadding = PaddingValues(horizontal = 24.dp),
    ) {
        // Keyed by appId, so a card's remembered state follows its game when the order or tab
        // changes.
        itemsIndexed(items, key = { _, item -> item.appId }) { index, item ->
            val tiltInputState = remember(listState, index) { derivedStateOf { tiltInput(listState, index) } }
            Box(Modifier.width(cardWidth).fillMaxHeight()) {
                // The pixel arguments are converted with the screen's density. The camera distance
                // is twelve card widths, and the first tile's offset is half the spacing.
                with(density) {
                    // The call returns the slot's content, which is then drawn in this Box's
                    // scope.
                    CarouselItemSlotContent(
                        carouselItemSlotWidth = cardWidth,
                        itemContainerHeight = containerHeight,
                        tiltInputState = tiltInputState,
                        carouselItemSlotWidthPx = cardWidth.toPx(),
                        carouselItemSpacingPx = spacing.toPx(),
                        cardWidthPx = cardWidth.toPx(),
                        firstTileOffsetPx = spacing.toPx() / 2,
                        cameraDistancePx = 12 * cardWidth.toPx(),
                        cardTopPadding = cardTopPadding,
                        cardWidth = cardWidth,
                        cardHeight = cardHeight,
                        libraryState = libraryState,
                        item = item,
                        appItemModifier = Modifier.fillMaxSize(),
                        // The row keeps its own scroll position; nothing else follows the focused card.
                        onFocusedIndexChanged = {},
                        listIndex = index,
                        onNavigate = onNavigate,
                    )(this@Box)
                }
            }
        }
    }
}

/** The day's GOG pick: its art, title, rating, developer and tags, summary, and the button to its store page. */
@Composable
private fun DailyPickHero(game: RecommendedGame) {
    // A rounded card with the art on the left and the text and button on the right.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(PluviaTheme.shape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // GOG's art, else the game's first screenshot on Steam.
        val art = game.imageUrl.ifBlank { game.screenshots.firstOrNull().orEmpty() }
        // Without any art the image is left out and the text takes the whole row.
        if (art.isNotBlank()) {
            CoilImage(
                imageModel = { art },
                modifier = Modifier.size(width = 160.dp, height = 90.dp).clip(PluviaTheme.shape(8.dp)),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop, contentDescription = game.title),
            )
        }
        // The text column takes whatever width the art leaves.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.library_daily_pick), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(game.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            // Missing parts are dropped, and no tags gives no empty field. For example, a rating
            // of 4.5, a first developer D and the tags a, b, c, d make "★ 4.5  D  a · b · c",
            // joined by two spaces.
            val line = listOfNotNull(
                game.rating?.let { "★ $it" },
                game.developers.firstOrNull(),
                game.tags.take(3).joinToString(" · ").ifBlank { null },
            ).joinToString("  ")
            // The line is left out when the rating, developer and tags are all missing.
            if (line.isNotBlank()) Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The summary is cut to two lines, ending in an ellipsis.
            game.summary?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // The button opens the pick's store page as the primary action, passed at rank 0 as
            // the only pick.
            FeaturedCtaButton(
                action = FeaturedCta(stringResource(R.string.library_daily_pick_open), game.storeUrl, primary = true, type = "store"),
                campaignId = "gog_daily_pick",
                recSource = "gog_recommendations",
                recRank = 0,
            )
        }
    }
}
