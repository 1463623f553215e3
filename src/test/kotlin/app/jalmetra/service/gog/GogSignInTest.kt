package app.jalmetra.service.gog

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import java.io.File

/** GOG's sign-in page redirects to the app with a code; the account's games then show at home. */
@RunWith(RobolectricTestRunner::class)
class GogSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    fun theRedirectSignsInAndTheOwnedGamesShowAtHome() {
        BackendStandIn.start().use { server ->
            PrefManager.gogApiBaseUrl = server.gogApiUrl
            PrefManager.gogAuthBaseUrl = server.gogAuthUrl
            PrefManager.gogEmbedBaseUrl = server.gogEmbedUrl
            PrefManager.gogGamesDbBaseUrl = server.gogGamesDbUrl
            server.gogApi.publish(GogApi.Product("700", "Owned Quest", emptyList(), emptyList(), listOf("701"), developers = listOf("Quest Works"),
                verticalCover = "http://art/700{formatter}.{ext}", releaseDate = "2015-05-19T00:00:00+0300"))
            server.gogApi.publish(GogApi.Product("701", "Owned Quest Soundtrack", emptyList(), emptyList(), emptyList()))
            server.gogApi.publish(GogApi.Product("702", "Not Owned", emptyList(), emptyList(), emptyList()))
            server.gogApi.owned += listOf("700", "701")
            Robolectric.buildService(GOGService::class.java).create()

            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://embed.gog.com/on_login_success?origin=client&code=abc123"))
                .setClass(app, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(redirect).use { scenario ->
                compose.waitForText("Owned Quest")
                // GOG's games database gives the stored game its portrait cover, developer and release date. The
                // refresh goes on on the main thread, which nothing on screen waits for now.
                compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { app.gogGameDao.getById("700") }!!.developer.isNotEmpty() }
                val stored = runBlocking { app.gogGameDao.getById("700") }!!
                assertEquals(listOf("http://art/700.jpg", "Quest Works", "2015-05-19T00:00:00+0300"), listOf(stored.verticalCoverUrl, stored.developer, stored.releaseDate))
                // A change of language or of dark mode recreates the activity with the redirect it opened with: its code is spent.
                scenario.recreate()
                compose.waitForText("Owned Quest")
                val failed = app.getString(R.string.jalmetra_sign_in_failed)
                assertTrue(runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText(failed, substring = true).fetchSemanticsNodes().isNotEmpty() } }.isFailure)
            }
            // The DLC is not a library game, and what the account doesn't own is not stored.
            assertEquals(listOf("700"), runBlocking { app.gogGameDao.getAllAsList() }.map { it.id })

            // The stored sign-in survives: an expired token is refreshed, and a refused refresh means signed out.
            val config = File(GOGAuthManager.getAuthConfigPath(app))
            fun expire(refreshToken: String? = null) = config.writeText(JSONObject(config.readText()).apply {
                getJSONObject(GOGConstants.GOG_CLIENT_ID).put("loginTime", 0).apply { refreshToken?.let { put("refresh_token", it) } }
            }.toString())
            expire()
            assertEquals("48628349957132247", runBlocking { GOGAuthManager.getStoredCredentials(app) }.getOrThrow().userId)
            expire(refreshToken = "stale")
            assertEquals(true, runBlocking { GOGAuthManager.getStoredCredentials(app) }.isFailure)
        }
    }
}
