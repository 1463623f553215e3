/*
 * Tests two entries of a game page's options menu, each on a custom game that one scan finds. The
 * export test writes run records into the game's container first, then follows the share chooser's
 * intent to the shared stream and reads it back through the content resolver. The edit test
 * changes one field in the container editor and polls the saved container until the value appears.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.forgetFileProviderRoots
import app.jalmetra.R
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.openGameMenu
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A game page's options menu: its recorded runs are exported and handed to the share sheet, and its container is edited. */
@RunWith(RobolectricTestRunner::class)
class GamePageOptionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    @Test
    fun theRunsRecordedAreSharedNewestFirst() {
        File(CustomGameScanner.managedRoot(app), "Run Quest/rq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        // single() fails unless the scan finds exactly this one game; its appId keys the
        // container.
        val appId = CustomGameScanner.scan(app).single().appId
        val runs = File(ContainerUtils.getContainer(app, appId).rootDir, ".jalmetra/runs").apply { mkdirs() }
        // File names 1000 and 2000 order the runs. 2000.json is the newest, so its 345 must come
        // first in the export.
        File(runs, "1000.json").writeText("""{"session_length":12}""")
        File(runs, "2000.json").writeText("""{"session_length":345}""")

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openGameMenu("Run Quest")
            compose.onNodeWithText(app.getString(R.string.option_export_run_metrics)).performClick()
            // The share starts asynchronously. peekNextStartedActivity only looks, and
            // nextStartedActivity below then takes the same intent.
            compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val shared = JSONArray(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        // The export is a JSON array of the run objects, read here as session_length values in
        // array order.
        assertEquals(listOf(345, 12), (0 until shared.length()).map { shared.getJSONObject(it).getInt("session_length") })
    }

    @Test
    fun aGamesContainerIsEditedFromItsPage() {
        File(CustomGameScanner.managedRoot(app), "Edit Quest/eq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        val appId = CustomGameScanner.scan(app).single().appId
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openGameMenu("Edit Quest")
            compose.onNodeWithText(app.getString(R.string.option_edit_container)).performClick()
            // Several nodes can show the label; hasSetTextAction keeps the editable field.
            // Replacement clears the old value before writing DXVK_HUD=fps.
            compose.onNode(hasText("Environment variables") and hasSetTextAction()).performScrollTo().performTextReplacement("DXVK_HUD=fps")
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            // Saving happens off the click, so the test polls the stored container for up to 20
            // seconds.
            compose.waitUntil(20_000) { ContainerUtils.getContainer(app, appId).envVars == "DXVK_HUD=fps" }
        }
    }
}
