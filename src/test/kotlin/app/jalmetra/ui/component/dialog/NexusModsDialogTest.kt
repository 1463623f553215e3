package app.jalmetra.ui.component.dialog

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.zipUri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Manage mods" on a game's page: a picked zip is imported, placed where the game's folders say and applied. */
@RunWith(RobolectricTestRunner::class)
class NexusModsDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPickedModIsPlacedIntoTheGamesOwnFolderAndApplied() {
        val game = File(CustomGameScanner.managedRoot(app), "Mod Quest").apply { mkdirs() }
        File(game, "mq.exe").writeText("MZ")
        File(game, "data/base.pak").apply { parentFile!!.mkdirs() }.writeText("base")
        val mod = zipUri(app.cacheDir, "Cool Mod/data/cool.txt" to "cool", "Cool Mod/readme.md" to "about")

        // The game goes at the end: the custom games' folder outlives the test.
        try { ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Mod Quest")
            compose.onNodeWithText("Mod Quest").performClick()
            compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
            compose.onNodeWithText(app.getString(R.string.option_manage_mods)).performClick()
            compose.onNodeWithText(app.getString(R.string.nexus_pick_archive)).performClick()
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(mod))
            }
            // The archive's folder that mirrors the game's own ("data") is what goes to the game's root.
            waitFor(app.getString(R.string.nexus_placement_files_planned, 2))
            compose.onNodeWithText(app.getString(R.string.nexus_apply_placement)).performScrollTo().performClick()
            compose.waitUntil(10_000) { File(game, "data/cool.txt").isFile }
            assertEquals("cool", File(game, "data/cool.txt").readText())
            assertEquals("about", File(game, "readme.md").readText())
        } } finally {
            game.deleteRecursively()
        }
    }
}
