package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.DrainMainLooper
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.openGameMenu
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import com.winlator.contents.ContentsManager
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.KnownConfigs
import java.io.File

/**
 * A game's configs from its options menu: Use known config installs the best run's packages and
 * applies its settings; Browse community configs lists other users' runs and applies a picked one.
 */
@RunWith(RobolectricTestRunner::class)
class KnownConfigTest {
    /** Home's coroutines queue on a test dispatcher, so they come back on the main thread as in the app. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule(order = 0)
    val drain = DrainMainLooper()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    fun theBestRunsPackagesInstallAndItsSettingsApply() {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            // The best run is another store's: its executable stays the game's own.
            server.knownConfigs.runs += KnownConfigs.Run("Config Quest", "GOG", "", 4,
                mapOf("dxwrapper" to "vkd3d", "envVars" to "DXVK_HUD=1", "executablePath" to "C:\\other.exe"), listOf("dxvk-2.3"))
            server.knownConfigs.packages["dxvk-2.3"] = mapOf("x64/d3d11.dll" to "MZ".toByteArray())
            File(CustomGameScanner.managedRoot(app), "Config Quest/cq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
            val appId = CustomGameScanner.scan(app).single().appId
            val executable = ContainerUtils.getContainer(app, appId).executablePath

            // Home is open already: it scans again for the new folder, as after one is added.
            CustomGameScanner.invalidateCache()
            compose.openGameMenu("Config Quest")
            compose.onNodeWithText(app.getString(R.string.option_use_known_config)).performClick()
            compose.waitForText(app.getString(R.string.known_config_applied))
            val container = ContainerUtils.getContainer(app, appId)
            assertEquals("vkd3d", container.dxWrapper)
            assertEquals("DXVK_HUD=1", container.envVars)
            assertEquals(executable, container.executablePath)
            assertNotNull(ContentsManager(app).getProfileByEntryName("dxvk-2.3"))
        }
    }

    @Test
    fun aCommunityRunIsFoundByGpuOrPageAndAppliesAsItsOptionsSay() {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            server.knownConfigs.pageSize = 1
            server.knownConfigs.runs += KnownConfigs.Run("Shared Quest", "CUSTOM_GAME", "", 3,
                mapOf("dxwrapper" to "wined3d", "envVars" to "A=1"), emptyList(), model = "Pixel", notes = "smooth")
            server.knownConfigs.runs += KnownConfigs.Run("Shared Quest", "CUSTOM_GAME", "Adreno 750", 5, mapOf("dxwrapper" to "vkd3d"), emptyList(), model = "Phone B")
            File(CustomGameScanner.managedRoot(app), "Shared Quest/sq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
            val appId = CustomGameScanner.scan(app).single().appId

            CustomGameScanner.invalidateCache()
            compose.openGameMenu("Shared Quest")
            compose.onNodeWithText(app.getString(R.string.option_browse_community_configs)).performClick()
            // This GPU's run only; every GPU's, newest first, a page at a time.
            compose.waitForText("Pixel")
            compose.onNodeWithText("Phone B").assertDoesNotExist()
            compose.onNodeWithText(app.getString(R.string.community_config_show_compatible_gpus)).performClick()
            compose.waitForText("Phone B")
            compose.onNodeWithText("Pixel").assertDoesNotExist()
            // A run shared meanwhile moves Phone B onto the next page too: it stays listed once.
            server.knownConfigs.runs += KnownConfigs.Run("Shared Quest", "CUSTOM_GAME", "Adreno 740", 4, emptyMap(), emptyList(), model = "Phone C")
            compose.onNodeWithText(app.getString(R.string.community_config_load_more)).performClick()
            compose.tapWhenShown(app.getString(R.string.community_config_load_more))
            compose.waitForText("Pixel")
            assertEquals(1, compose.onAllNodesWithText("Phone B").fetchSemanticsNodes().size)
            // The picked run applies without its environment variables.
            compose.onNodeWithText("Pixel").performClick()
            compose.onNodeWithText(app.getString(R.string.environment_variables)).performClick()
            compose.onNodeWithText(app.getString(R.string.community_config_apply)).performClick()
            compose.waitForText(app.getString(R.string.community_config_applied))
            val container = ContainerUtils.getContainer(app, appId)
            assertEquals("wined3d", container.dxWrapper)
            assertEquals("", container.envVars)
        }
    }
}
