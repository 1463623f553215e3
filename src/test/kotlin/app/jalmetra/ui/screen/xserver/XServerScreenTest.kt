package app.jalmetra.ui.screen.xserver

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.optimize.LadderState
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStore
import app.jalmetra.optimize.PendingRung
import app.jalmetra.optimize.ProfileLadder
import app.jalmetra.optimize.Rung
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.File

/** Play: a game's page starts its session in its container, and Exit ends it with the after-exit steps. */
@RunWith(RobolectricTestRunner::class)
class XServerScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var server: BackendStandIn

    @Before
    fun start() {
        server = BackendStandIn.start()
        PrefManager.apiBaseUrl = server.baseUrl
    }

    @After
    fun stop() = server.close()

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A custom game in the app's folder; its id. */
    private fun addGame(exe: File): String {
        exe.parentFile!!.mkdirs()
        exe.writeText("MZ")
        return CustomGameScanner.scan(app).single().appId
    }

    private fun gameFolder(name: String) = File(CustomGameScanner.managedRoot(app), name)

    @Test
    fun playStartsTheGameInItsContainerAndExitJudgesTheTrialOnIt() {
        val appId = addGame(File(gameFolder("Space Quest"), "sq.exe"))
        val container = ContainerUtils.getContainer(app, appId)
        container.envVars = "DXVK_HUD=fps"
        container.saveData()
        // A goal with a rung on trial: the session that ends is judged for it.
        val rung = Rung.parse(JSONObject().put("rung_id", "cfg.res.s1").put("version", "2"))!!
        OptimizeStore(container.rootDir).write(
            OptimizeLocalState(activeProfile = OptimizeProfile.BALANCED)
                .withLadder(OptimizeProfile.BALANCED, ProfileLadder(LadderState.TRYING, pending = PendingRung(rung, 0L, null, 0, emptyList()))),
        )

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Space Quest")
            compose.onNodeWithText("Space Quest").performClick()
            compose.onNodeWithText(app.getString(R.string.play)).performClick()
            // The engine maps the game's window, which the screen shows.
            waitFor("sq.exe")
            assertNotNull(PluviaApp.xEnvironment)
            val run = BionicProgramLauncherComponent.runs().last()
            assertTrue(run.command, run.command.endsWith("sq.exe\""))
            assertTrue(run.environment.contains("DXVK_HUD=fps"))
            assertTrue(run.environment.contains("WINEPREFIX=${File(container.rootDir, ".wine").path}"))

            // Back opens the quick menu; Exit ends the session and the page shows again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performClick()
            waitFor(app.getString(R.string.delete))
            assertNull(PluviaApp.xEnvironment)
            // Too short to judge: the rung stays on trial, and its card says so.
            waitFor(app.getString(R.string.optimize_after_short))
        }
        // The run is in the container's history.
        val record = JSONObject(File(container.rootDir, ".jalmetra/runs").listFiles()!!.single().readText())
        assertEquals("sq.exe", record.getString("main_window_class"))
        assertEquals("cfg.res.s1", record.getJSONObject("optimize_state").getString("template_id"))
        val state = runBlocking { OptimizeController.readState(app, appId) }!!
        assertEquals("short", state.card?.kind)
        assertEquals("cfg.res.s1", state.ladder(OptimizeProfile.BALANCED).pending?.rung?.rungId)
    }

    @Test
    fun theQuickMenusScreenEffectsReachTheRendererAndResetClearsThem() {
        addGame(File(gameFolder("Pixel Quest"), "pq.exe"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Pixel Quest")
            compose.onNodeWithText("Pixel Quest").performClick()
            compose.onNodeWithText(app.getString(R.string.play)).performClick()
            waitFor("pq.exe")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.screen_effects)).performClick()
            val renderer = PluviaApp.xServerView!!.renderer
            compose.onNodeWithText(app.getString(R.string.screen_effects_fxaa)).performClick()
            compose.waitUntil(5_000) { renderer.isEffectsRequireCompositor }
            compose.onNodeWithText(app.getString(R.string.screen_effects_reset)).performScrollTo().performClick()
            compose.waitUntil(5_000) { !renderer.isEffectsRequireCompositor }
            // Back closes the panel, then opens the quick menu again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performClick()
            waitFor(app.getString(R.string.delete))
        }
    }

    @Test
    fun aGameWithoutAProgramToStartStaysOnItsPageAndSaysWhy() {
        val exe = File(gameFolder("Lost Quest"), "lq.exe")
        addGame(exe)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Lost Quest")
            compose.onNodeWithText("Lost Quest").performClick()
            // The program went after the library listed the game.
            exe.delete()
            compose.onNodeWithText(app.getString(R.string.play)).performClick()
            waitFor(app.getString(R.string.no_game_executable))
            compose.onNodeWithText(app.getString(R.string.delete)).assertExists()
            assertNull(PluviaApp.xEnvironment)
        }
    }
}
