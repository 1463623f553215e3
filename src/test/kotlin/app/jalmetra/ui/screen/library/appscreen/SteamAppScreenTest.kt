/*
 * Tests a Steam game brought in through ImportCore, which registers a picked folder under a title
 * and number. The test plays the game from its card and page, ends the session, then uninstalls
 * it. SteamService is built and created by Robolectric before the import, is queried at the end
 * for the app's stored info, and is destroyed last.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import app.jalmetra.service.SteamService
import app.jalmetra.tapWhenShown
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.waitForText
import app.jalmetra.xupermax.ImportCore
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A Steam game's page: a game folder the import activity took in shows installed and plays from it, and Uninstall leaves the folder. */
@RunWith(RobolectricTestRunner::class)
class SteamAppScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    fun anImportedSteamGamePlaysFromItsFolderAndUninstallLeavesTheFolder() {
        // The controller keeps the created service so that get() can reach its app info table
        // after the activity closes.
        val steam = Robolectric.buildService(SteamService::class.java).create()
        val folder = File(app.filesDir, "picked/P2").apply { mkdirs() }
        File(folder, "portal2.exe").writeText("MZ")
        // 620 is the number the app info is looked up by at the end. import is suspending, hence
        // runBlocking.
        runBlocking { ImportCore.import(ImportCore.Result(folder, "Portal Two", 620)) }
        // A list row always shows its title; a capsule hides it while the Steam art loads.
        PrefManager.libraryLayout = PaneType.LIST

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Its card shows it installed.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(app.getString(R.string.installed)).fetchSemanticsNodes().isNotEmpty() }
            compose.tapWhenShown("Portal Two")
            compose.tapWhenShown(app.getString(R.string.play))
            compose.waitForText("portal2.exe")
            // The last launch's command ends in the executable's name and a closing quote, so the
            // path was passed quoted from the imported folder.
            assertTrue(BionicProgramLauncherComponent.runs().last().command.endsWith("portal2.exe\""))
            // Back during a game brings up the exit prompt. The OnClick action is then invoked
            // directly on the Exit game node.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
            compose.awaitSessionEnd()
            compose.tapWhenShown(app.getString(R.string.uninstall))
            // Uninstall turns the page to Not installed.
            compose.waitForText(app.getString(R.string.not_installed))
            compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
            compose.waitForText("Portal Two")
            // After the page closes, the badge must leave the library as well.
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(app.getString(R.string.installed)).fetchSemanticsNodes().isEmpty() }
        }
        // Uninstall removes the stored app info for 620 but keeps the imported folder's
        // executable.
        assertNull(runBlocking { steam.get().appInfoDao.get(620) })
        assertTrue(File(folder, "portal2.exe").isFile)
        steam.destroy()
    }
}
