/*
 * Tests how custom games reach the library and how they leave it, driving MainActivity under
 * Robolectric. Each test first builds game folders on disk and sets the added-folder preference,
 * then launches the activity and acts through the Compose tree. The delete helper does the
 * page-to-confirmation path shared by both deletions. The picker test answers the folder picker
 * through Robolectric's activity shadow, so no real document UI runs.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Custom games: folders with a Windows executable show in the library, and a game's page deletes it. */
@RunWith(RobolectricTestRunner::class)
class CustomGameAppScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /**
     * Opens a game's page by tapping its name, runs the caller's checks once the page shows
     * Delete, then confirms the deletion. It returns only after no node shows the name any more.
     */
    private fun delete(name: String, onPage: () -> Unit = {}) {
        compose.onNodeWithText(name).performClick()
        compose.waitForText(app.getString(R.string.delete))
        onPage()
        compose.onNodeWithText(app.getString(R.string.delete)).performClick()
        // After the first tap two nodes read Delete, the page's button and the confirmation's.
        // Requiring a dialog ancestor picks the confirmation.
        compose.onNode(hasText(app.getString(R.string.delete)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun deletingTheAppsOwnGameRemovesItsFilesAndAnAddedFolderOnlyLeavesTheLibrary() {
        // Space Quest sits under the folder the scanner manages, so deleting it removes its files.
        // Own Game lives in the cache dir and is known only through the preference.
        val root = CustomGameScanner.managedRoot(app)
        val managed = File(root, "Space Quest").apply { mkdirs() }
        File(managed, "bin").mkdirs()
        File(managed, "bin/sq.exe").writeText("MZ")
        // A folder without an executable is no game.
        File(root, "Notes").mkdirs()
        val added = File(app.cacheDir, "Own Game").apply { mkdirs() }
        File(added, "own.exe").writeText("MZ")
        PrefManager.customGameManualFolders = setOf(added.path)

        ActivityScenario.launch(MainActivity::class.java).use {
            // The count of 2 is Space Quest and Own Game. Notes has no executable and is not
            // counted.
            compose.waitForText("${app.getString(R.string.tab_all)} (2)")
            // The page names the executable it found below the folder.
            delete("Space Quest") { compose.waitForText("sq.exe") }
            // A managed game's whole folder goes.
            assertFalse(managed.exists())
            delete("Own Game")
            // An added folder keeps its files; deleting it only drops its path from the
            // preference, leaving the set empty.
            assertTrue(File(added, "own.exe").isFile)
            assertEquals(emptySet<String>(), PrefManager.customGameManualFolders)
            // With both games gone the All tab reads (0).
            compose.waitForText("${app.getString(R.string.tab_all)} (0)")
        }
    }

    @Test
    fun aFolderThePlayerPicksJoinsTheLibraryWhenItHoldsAGame() {
        // The Games folder sits under external storage so that the tree URI built in pick points
        // into it.
        val games = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
        File(games, "Picked Quest").mkdirs()
        File(games, "Picked Quest/pq.exe").writeText("MZ")
        File(games, "Photos").mkdirs()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The tab before All is Custom.
            compose.onNodeWithContentDescription(app.getString(R.string.library_previous_tab)).performClick()
            // Taps the add-folder button, takes the start-for-result request the activity
            // recorded, checks it asks for a document tree, and answers it with RESULT_OK and a
            // tree URI for the named folder.
            fun pick(folder: String) {
                compose.onNodeWithText(app.getString(R.string.custom_game_add_folder)).performClick()
                scenario.onActivity { activity ->
                    val asked = shadowOf(activity).nextStartedActivityForResult
                    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
                    // The document id "primary:Games/<folder>" names a path on primary external
                    // storage. The final assertion expects the app to keep the matching file path.
                    val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/$folder")
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
                }
            }
            // Photos holds no executable, so adding it fails with a message and leaves the
            // preference unchanged.
            pick("Photos")
            compose.waitForText(app.getString(R.string.custom_game_folder_add_failed))
            pick("Picked Quest")
            compose.waitForText("Picked Quest")
            // Only the folder holding pq.exe was kept, stored as its file path.
            assertEquals(setOf(File(games, "Picked Quest").path), PrefManager.customGameManualFolders)
        }
    }
}
