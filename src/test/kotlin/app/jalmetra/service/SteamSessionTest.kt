package app.jalmetra.service

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.data.SteamApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.BackendStandIn
import standin.Steam

/** The Steam service signs in as the account the stand-in is told of: the games its licences grant join home, with their branches and achievements. */
@RunWith(RobolectricTestRunner::class)
class SteamSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAccountsLicensedGamesShowAtHome() = BackendStandIn.start().use { server ->
        PrefManager.steamApiBaseUrl = server.steamApiUrl
        server.steam.accountName = "ember_player"
        server.steam.apps[4000] = Steam.App(4000, "Ember Valley", listOf(Steam.Depot(4001, mapOf("public" to 77L))), buildId = 12,
            achievements = listOf(Steam.Achievement("FIRST_SPARK", "First Spark"), Steam.Achievement("ASHES", "Ashes", hidden = true),
                Steam.Achievement("EMBERS", "Embers")))
        server.steam.apps.getValue(4000).unlocked += "FIRST_SPARK"
        server.steam.apps[5000] = Steam.App(5000, "Someone Else's Game", emptyList())
        server.steam.packages[90] = listOf(4000)
        try {
            Robolectric.buildService(SteamService::class.java).create()
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
                // A card that goes as home's list changes under the tap is tapped again.
                compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("Ember Valley").performClick() }.isSuccess }
                // The game's page shows each achievement's art that Steam gives: the unlocked one's (gold), the locked one's (grey).
                fun iconColours(): List<Int> {
                    var shot: Bitmap? = null
                    it.onActivity { activity ->
                        val window = activity.window.decorView
                        shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { bitmap -> window.draw(Canvas(bitmap)) }
                    }
                    return listOf("First Spark", "Embers").map { name ->
                        val centre = compose.onAllNodesWithContentDescription(name).onFirst().fetchSemanticsNode().boundsInWindow.center
                        shot!!.getPixel(centre.x.toInt(), centre.y.toInt())
                    }
                }
                compose.waitUntil(20_000) { iconColours() == listOf(0xFFE0A526.toInt(), 0xFF6B6B6B.toInt()) }
            }
            assertEquals(server.steam.steamId, SteamService.userSteamId?.convertToUInt64())
            assertEquals(mapOf("public" to SteamApp.BranchInfo(12)), SteamService.getAppInfoOf(4000)?.branches)
            // An app no licence grants comes back without its info, and is not stored.
            assertNull(SteamService.getAppInfoOf(5000))
            // The game's achievements, as its page shows them: the ones the player has unlocked.
            assertEquals(listOf("First Spark" to true, "Ashes" to false, "Embers" to false),
                runBlocking { SteamService.fetchAchievementsForDisplay(4000) }?.map { it.getLabel() to it.unlocked })
        } finally {
            SteamService.userSteamId = null
        }
    }
}
