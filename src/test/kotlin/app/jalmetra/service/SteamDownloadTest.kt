package app.jalmetra.service

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.awaitSessionEnd
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.SteamHostAuth
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import java.io.File
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.Steam

/** A Steam game's page downloads the account's game from the Steam stand-in (install, pause and resume, update, uninstall) and plays it through SteamHost. */
@RunWith(RobolectricTestRunner::class)
class SteamDownloadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    private val exe = ByteArray(21) { it.toByte() }

    /** "Ember Valley" (app 4000) with its Windows depot at [manifest], a Linux and a French one beside it; its page open. */
    private fun withEmberValley(manifest: Long, block: (Steam, File, ActivityScenario<MainActivity>) -> Unit) = BackendStandIn.start().use { server ->
        val steam = server.steam
        PrefManager.steamApiBaseUrl = server.steamApiUrl
        steam.accountName = "ember_player"
        steam.manifests[88] = mapOf("ember-linux" to "elf".toByteArray())
        steam.manifests[99] = mapOf("lang/fr.pak" to "fr".toByteArray())
        publish(steam, manifest)
        steam.packages[90] = listOf(4000)
        try {
            Robolectric.buildService(SteamService::class.java).create()
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
                compose.tapWhenShown("Ember Valley")
                block(steam, File(SteamService.getAppDirPath(4000)), it)
            }
        } finally {
            SteamService.userSteamId = null
            SteamService.refreshToken = null
        }
    }

    private fun publish(steam: Steam, manifest: Long) {
        steam.apps[4000] = Steam.App(4000, "Ember Valley", listOf(
            Steam.Depot(4001, mapOf("public" to manifest)),
            Steam.Depot(4002, mapOf("public" to 88L), os = "linux"),
            Steam.Depot(4003, mapOf("public" to 99L), language = "french"),
        ), achievements = listOf(Steam.Achievement("FIRST_SPARK", "First Spark")))
    }

    @Test
    fun theGameInstallsFromItsPageUpdatesToANewerManifestAndABadChunkIsRefused() {
        val first = mapOf("ember.exe" to exe, "data/a.pak" to "pak".toByteArray())
        withEmberValley(77) { steam, dir, _ ->
            steam.manifests[77] = first
            compose.tapWhenShown(app.getString(R.string.install))
            compose.waitForText(app.getString(R.string.uninstall))
            assertEquals(exe.toList(), dir.resolve("ember.exe").readBytes().toList())
            assertEquals("pak", dir.resolve("data/a.pak").readText())
            // Only the Windows depot in English (or any language) is taken.
            assertFalse(dir.resolve("ember-linux").exists())
            assertFalse(dir.resolve("lang/fr.pak").exists())

            // A newer manifest on the branch: the page, opened again, offers the update, which installs it.
            steam.manifests[78] = mapOf("ember.exe" to exe, "data/a.pak" to "pak, patched".toByteArray())
            publish(steam, 78)
            compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
            compose.tapWhenShown("Ember Valley")
            compose.tapWhenShown(app.getString(R.string.update_now))
            compose.waitUntil(20_000) { dir.resolve("data/a.pak").readText() == "pak, patched" }

            // Uninstall removes the folder; a chunk that doesn't match the manifest fails the install.
            compose.tapWhenShown(app.getString(R.string.uninstall))
            compose.waitForText(app.getString(R.string.install))
            assertFalse(dir.exists())
            steam.corruptChunks = true
            val gate = Semaphore(0).also { steam.chunkGate = it }
            compose.onNodeWithText(app.getString(R.string.install)).performClick()
            compose.waitForText(app.getString(R.string.pause_download))
            steam.chunkGate = null
            gate.release(100)
            compose.waitForText(app.getString(R.string.install))
            assertFalse(dir.resolve("ember.exe").exists())
            assertNull(SteamService.getInstalledApp(4000))
        }
    }

    @Test
    fun playGoesThroughSteamHostSignedInWithTheSessionsTokenShowsUnlockedAchievementsAndARevokedTokenEndsInItsFailure() = withEmberValley(77) { steam, _, scenario ->
        steam.manifests[77] = mapOf("ember.exe" to exe)
        compose.tapWhenShown(app.getString(R.string.install))
        compose.waitForText(app.getString(R.string.uninstall))
        ContainerUtils.getContainer(app, "STEAM_4000").apply { isLaunchHeadlessSteam = true; saveData() }
        compose.tapWhenShown(app.getString(R.string.play))
        // SteamHost signed in and started the game: its window shows.
        compose.waitForText("ember.exe")
        val steamHost = BionicProgramLauncherComponent.runs().last { "steamhost.exe" in it.command }
        assertTrue("STEAMHOST_TOKEN=${SteamHostAuth.seal(app.packageName, SteamService.refreshToken!!)}" in steamHost.environment)
        // An achievement the game unlocks shows over it, by the name the game's schema gives.
        BionicProgramLauncherComponent.unlockAchievement("FIRST_SPARK")
        compose.waitForText("First Spark")
        scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitSessionEnd()

        // Steam no longer takes the session's token: SteamHost's logon fails, and the session ends with why.
        steam.revokeTokens()
        compose.tapWhenShown(app.getString(R.string.play))
        compose.waitForText(app.getString(R.string.steam_launch_failed_connection, app.getString(R.string.steam_offline_mode)))
        compose.awaitSessionEnd()
    }

    @Test
    fun aPausedInstallGoesOnFromTheFilesAlreadyWhole() = withEmberValley(77) { steam, dir, _ ->
        steam.manifests[77] = mapOf("readme.txt" to "hi".toByteArray(), "ember.exe" to exe)
        // The first chunk goes; the game's waits.
        val gate = Semaphore(1).also { steam.chunkGate = it }
        compose.tapWhenShown(app.getString(R.string.install))
        compose.waitUntil(20_000) { gate.queueLength > 0 }
        compose.onNodeWithText(app.getString(R.string.pause_download)).performClick()
        compose.waitForText(app.getString(R.string.install))
        assertEquals("hi", dir.resolve("readme.txt").readText())
        steam.chunkGate = null
        gate.release(100)
        compose.onNodeWithText(app.getString(R.string.install)).performClick()
        compose.waitForText(app.getString(R.string.uninstall))
        assertEquals(exe.toList(), dir.resolve("ember.exe").readBytes().toList())
    }
}
