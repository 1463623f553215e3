package app.jalmetra.ui.screen.library

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.DrainMainLooper
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.enums.AppType
import app.jalmetra.service.SteamService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.screen.library.components.GridImageUrls
import app.jalmetra.ui.screen.library.components.getGridImageUrl
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.GogApi
import standin.SteamStore

/** Home is the library: every store's games by tab, in the chosen order and layout, each card opening its page, and the day's GOG pick. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * Home's coroutines run on the main thread, as in the app: under the rule's default dispatcher a
     * card's art lookup came back on an IO thread and ran a frame there beside the main thread's,
     * which could lose a game that had just joined the list.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule(order = 0)
    val drain = DrainMainLooper()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    private fun shownOrder(vararg names: String) =
        names.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInWindow.top }

    /** The app's database, as the Steam service holds it. */
    private fun database() = Robolectric.buildService(SteamService::class.java).create().get().db.openHelper.writableDatabase

    /** A Steam app as the Steam service stores it: the columns the library reads, the others blank. */
    private fun insertSteamApp(id: Int, name: String) {
        val db = database()
        val columns = db.query("PRAGMA table_info(steam_app)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to c.getString(2) else null }.toList()
        }
        val values = columns.map { (column, type) ->
            when (column) {
                "id" -> id
                "name" -> name
                "type" -> AppType.game.code
                else -> if (type == "TEXT") "" else 0
            }
        }
        db.execSQL(
            "INSERT INTO steam_app (${columns.joinToString { "`${it.first}`" }}) VALUES (${columns.joinToString { "?" }})",
            values.toTypedArray(),
        )
    }

    /**
     * Waits until Room logs writes to [tables]. Only the first of home's flows on a table (the
     * library's) makes its triggers; the others, such as the daily pick's, read at once, so a write
     * before the triggers would never reach them.
     */
    private fun waitForRoomTriggers(vararg tables: String) {
        val db = database()
        compose.waitUntil(10_000) {
            // In a transaction, on the connection whose temporary triggers Room made.
            db.beginTransaction()
            try {
                tables.all { table ->
                    db.query("SELECT 1 FROM sqlite_temp_master WHERE type = 'trigger' AND name = ?", arrayOf("room_table_modification_trigger_${table}_INSERT"))
                        .use { it.count > 0 }
                }
            } finally {
                db.endTransaction()
            }
        }
    }

    @Test
    fun everyStoresGamesShowUnderAllAndOnlyTheirOwnUnderEachTabInTheChosenOrder() = runBlocking {
        // Written past Room, the Steam row shows once the next write through a DAO tells the library.
        insertSteamApp(440, "Mid Steam")
        val now = System.currentTimeMillis()
        app.gogGameDao.insert(GOGGame("1207658924", title = "Alpha Gog", lastPlayed = now - 86_400_000))
        app.epicGameDao.insert(EpicGame(catalogId = "c1", appName = "a1", title = "Zeta Epic", lastPlayed = now))
        // The list, where the order reads top to bottom.
        compose.onNodeWithContentDescription(app.getString(R.string.library_layout)).performClick()
        compose.waitForText("Mid Steam")
        compose.waitForText("Zeta Epic")
        compose.waitForText("Alpha Gog")
        // Recently played first; the Steam game was never played.
        assertEquals(listOf("Zeta Epic", "Alpha Gog", "Mid Steam"), shownOrder("Alpha Gog", "Mid Steam", "Zeta Epic"))
        assertEquals(PaneType.LIST, PrefManager.libraryLayout)
        // The other order: no verdicts are known and nothing is installed, so by name.
        compose.onNodeWithContentDescription(app.getString(R.string.options_sort_by)).performClick()
        // The list re-sorts off the main thread, so the new order is waited for.
        val byName = listOf("Alpha Gog", "Mid Steam", "Zeta Epic")
        compose.waitUntil(5_000) { shownOrder("Zeta Epic", "Alpha Gog", "Mid Steam") == byName }
        assertEquals(byName, shownOrder("Zeta Epic", "Alpha Gog", "Mid Steam"))

        compose.onNodeWithText("${app.getString(R.string.tab_steam)} (1)").performClick()
        compose.onNodeWithText("Mid Steam").assertIsDisplayed()
        compose.onNodeWithText("Zeta Epic").assertDoesNotExist()
        compose.onNodeWithText("Alpha Gog").assertDoesNotExist()
        compose.onNodeWithContentDescription(app.getString(R.string.library_next_tab)).performClick()
        compose.onNodeWithText("Alpha Gog").assertIsDisplayed()
        compose.onNodeWithText("Mid Steam").assertDoesNotExist()
    }

    @Test
    fun aGamesCardInTheCarouselOpensItsPageWhoseStoreButtonOpensItsStorePage() = runBlocking {
        app.gogGameDao.insert(GOGGame("1207658924", title = "Alpha Gog", slug = "alpha_gog"))
        // The page reads the game through the GOG service, which Android starts for the activity.
        Robolectric.buildService(GOGService::class.java).create()
        // Without art the capsule shows the title.
        compose.tapWhenShown("Alpha Gog")
        compose.waitForText(app.getString(R.string.not_installed))
        compose.tapWhenShown(app.getString(R.string.option_open_store_page))
        assertEquals("https://www.gog.com/en/game/alpha_gog", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun aCapsuleTakesThePortraitCoverFirstAndAListRowTheLandscapeArt() = runBlocking {
        app.gogGameDao.insert(GOGGame("1", title = "Both", verticalCoverUrl = "http://art/v.jpg", imageUrl = "http://art/l.jpg"))
        app.gogGameDao.insert(GOGGame("2", title = "Landscape only", imageUrl = "http://art/l2.jpg"))
        val both = LibraryItem("GOG_1", "Both", GameSource.GOG)
        assertEquals(GridImageUrls("http://art/v.jpg", "http://art/l.jpg"), getGridImageUrl(app, both, PaneType.GRID_CAPSULE))
        assertEquals(GridImageUrls("http://art/l.jpg", "http://art/v.jpg"), getGridImageUrl(app, both, PaneType.LIST))
        // A missing cover is skipped, not offered as an image.
        assertEquals(GridImageUrls("http://art/l2.jpg", null), getGridImageUrl(app, LibraryItem("GOG_2", "Landscape only", GameSource.GOG), PaneType.GRID_CAPSULE))
    }

    @Test
    fun aProductGogSuggestsForAnOwnedGameShowsAsTheDailyPickAndOpensItsStorePage() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.gogApiBaseUrl = server.gogApiUrl
            PrefManager.gogGamesDbBaseUrl = server.gogGamesDbUrl
            PrefManager.steamStoreBaseUrl = server.steamStoreUrl
            GogRecommendationsRepository.cache = null
            val installer = listOf(GogApi.Item("setup", os = "windows", language = "en", files = mapOf("s" to ByteArray(1))))
            fun product(id: String, title: String, tags: List<String>, rating: Double? = null, adult: Boolean = false) =
                server.gogApi.publish(
                    GogApi.Product(
                        id, title, installer, emptyList(), emptyList(),
                        tags = tags, developers = listOf("Studio ${title.substringAfter(' ')}"), rating = rating, adult = adult, summary = "About $title",
                    ),
                )
            product("100", "Owned Rpg", listOf("rpg", "fantasy"))
            product("200", "Dragon Road", listOf("rpg"), rating = 4.3)
            // Suggested too, but adult, or owned in another store (by title), or unrelated.
            product("300", "Night Club", listOf("fantasy"), adult = true)
            product("400", "Elsewhere Saga", listOf("rpg"))
            product("500", "Kart Rally", listOf("racing"))
            server.steamStore.apps[9L] = SteamStore.App("Dragon Road", listOf("http://shots/1.jpg"))
            waitForRoomTriggers("gog_games", "epic_games")
            app.epicGameDao.insert(EpicGame(catalogId = "c1", appName = "a1", title = "Elsewhere Saga"))
            // The day's suggestions are kept for the day: the ones for the library so far go
            // before the next game joins it.
            compose.waitUntil(5_000) { GogRecommendationsRepository.cache != null }
            GogRecommendationsRepository.cache = null
            app.gogGameDao.insert(GOGGame("100", title = "Owned Rpg"))

            compose.waitForText("Dragon Road")
            compose.onNodeWithText("★ 86  Studio Road  rpg").assertIsDisplayed()
            compose.onNodeWithText("About Dragon Road").assertIsDisplayed()
            compose.onNodeWithText(app.getString(R.string.library_daily_pick_open)).performClick()
            val opened = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("/en/game/dragon_road", opened.data!!.path)
            assertTrue(opened.data!!.getQueryParameter("sub_id")!!.startsWith("gog_recommendations-0-"))
        }
    }
}
