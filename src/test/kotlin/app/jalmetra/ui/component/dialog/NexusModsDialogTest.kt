package app.jalmetra.ui.component.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.DrainMainLooper
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.mods.ModOwnershipState
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.Net
import app.jalmetra.openGameMenu
import app.jalmetra.waitForText
import app.jalmetra.zipBytes
import app.jalmetra.zipUri
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.NexusMods

/** "Manage mods" on a game's page: a picked zip, or a mod's file from its Nexus page, is imported, placed where the game's folders say and applied. */
@RunWith(RobolectricTestRunner::class)
class NexusModsDialogTest {
    /**
     * Home's coroutines queue on a test dispatcher, so they come back on the main thread as in the
     * app: under the rule's default one, a dialog's check came back on an IO thread and, after Close,
     * disposed the dialog there ("removeObserver must be called on the main thread").
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule(order = 0)
    val drain = DrainMainLooper()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /** Opens "Manage mods" on a custom game's page; the game's folder holds a `data` folder, and goes at the end (the custom games' folder outlives the test). */
    private fun withModsDialog(block: (ActivityScenario<MainActivity>, File) -> Unit) {
        val game = File(CustomGameScanner.managedRoot(app), "Mod Quest").apply { mkdirs() }
        File(game, "mq.exe").writeText("MZ")
        File(game, "data/base.pak").apply { parentFile!!.mkdirs() }.writeText("base")
        try {
            // Home is open already: it scans again for the new folder, as after one is added.
            CustomGameScanner.invalidateCache()
            compose.openGameMenu("Mod Quest")
            compose.onNodeWithText(app.getString(R.string.option_manage_mods)).performClick()
            block(compose.activityRule.scenario, game)
            // Closing the dialog stops its work (checks, applies) before the app goes, and lets what is writing finish.
            compose.onNodeWithText(app.getString(R.string.close)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            Thread.sleep(500)
        } finally {
            game.deleteRecursively()
        }
    }

    /** Picks [mod] on the Import tab, as Android's document picker hands it back; its placement opens on its own tab. */
    private fun pickArchive(scenario: ActivityScenario<MainActivity>, mod: Uri) {
        compose.onNodeWithText(app.getString(R.string.nexus_tab_import)).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.nexus_pick_archive)).performSemanticsAction(SemanticsActions.OnClick)
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(mod))
        }
    }

    private fun applyAndWaitFor(files: Int) {
        compose.onNodeWithText(app.getString(R.string.nexus_apply_placement)).performSemanticsAction(SemanticsActions.OnClick)
        // Done once the dialog counts the files deployed: a file shows before its bytes are written, and the record after.
        // (The snackbar that says so can come and go between two looks under the test's clock.)
        compose.waitForText(app.getString(R.string.nexus_deployed_files, files))
    }

    @Test
    fun aPickedModIsPlacedIntoTheGamesOwnFolderAndApplied() = withModsDialog { scenario, game ->
        pickArchive(scenario, zipUri(app.cacheDir, "Cool Mod/data/cool.txt" to "cool", "Cool Mod/readme.md" to "about"))
        // The archive's folder that mirrors the game's own ("data") is what goes to the game's root.
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 2))
        applyAndWaitFor(2)
        assertEquals("cool", File(game, "data/cool.txt").readText())
        assertEquals("about", File(game, "readme.md").readText())
    }

    @Test
    fun aFolderPickedInTheModsFilesIsTheOnlyOnePlaced() = withModsDialog { scenario, game ->
        pickArchive(scenario, zipUri(app.cacheDir, "Cool Mod/data/cool.txt" to "cool", "Cool Mod/readme.md" to "about"))
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 2))
        compose.onNodeWithText(app.getString(R.string.nexus_browse_mod_files)).performSemanticsAction(SemanticsActions.OnClick)
        // It opens in the draft's folder, the one automatic placement took.
        compose.waitForText("/Cool Mod")
        compose.onNodeWithText("data").performSemanticsAction(SemanticsActions.OnClick)
        // The browser's button, over the automatic candidate's of the same name.
        compose.onAllNodesWithText(app.getString(R.string.nexus_use_this_folder)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 1))
        applyAndWaitFor(1)
        assertEquals("cool", File(game, "cool.txt").readText())
        assertEquals(false, File(game, "readme.md").exists())
    }

    @Test
    fun aSecondModThatPlacesTheSameFileNamesTheModThatPlacedItFirst() = withModsDialog { scenario, _ ->
        val first = zipUri(app.cacheDir, "Mod 0/data/shared.txt" to "0")
        pickArchive(scenario, first)
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 1))
        applyAndWaitFor(1)
        pickArchive(scenario, zipUri(app.cacheDir, "Mod 1/data/shared.txt" to "1"))
        // A mod is named after its archive.
        compose.waitForText(app.getString(R.string.nexus_conflict_owner, File(first.path!!).nameWithoutExtension))
    }

    @Test
    fun aDeployThatFailsSaysHowManyFilesFailed() = withModsDialog { scenario, game ->
        // A folder stands where the mod's second file would go, so its copy fails.
        File(game, "data/z.pak/keep").apply { parentFile!!.mkdirs() }.writeText("dir")
        pickArchive(scenario, zipUri(app.cacheDir, "Bad Mod/data/a.pak" to "a", "Bad Mod/data/z.pak" to "z"))
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 2))
        compose.onNodeWithText(app.getString(R.string.nexus_apply_placement)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("The deploy failed for 1 files", substring = true)
        // The mod's row says why: the copy that failed, onto the folder that stands there.
        compose.onNodeWithText(app.getString(R.string.nexus_tab_mods)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Exception: ", substring = true)
    }

    @Test
    fun aModSkippedInTheProfileAndIncludedAgainDeploysOverTheGameFileItWasAllowedToReplace() = withModsDialog { scenario, game ->
        val hollow = File(game, "data/hollow.dat").apply { writeText("the game's own hollow data") }
        val modded = "hollow data that EmberFix puts in its place"
        pickArchive(scenario, zipUri(app.cacheDir, "EmberFix/data/hollow.dat" to modded, "EmberFix/data/embers.cfg" to "embers=on"))
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 2))
        compose.onNodeWithText(app.getString(R.string.nexus_apply_placement)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_overwrite_message, 1))
        compose.onNodeWithText(app.getString(R.string.ok)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_deployed_files, 2))
        compose.onNodeWithText(app.getString(R.string.nexus_tab_mods)).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.nexus_skip_mod_for_profile)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { hollow.readText() == "the game's own hollow data" && !File(game, "data/embers.cfg").exists() }
        // The row offers the mod again once the profile has it skipped, and the order applies once it is back in.
        compose.waitForText(app.getString(R.string.nexus_include_mod_for_profile))
        compose.onNodeWithText(app.getString(R.string.nexus_include_mod_for_profile)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(app.getString(R.string.nexus_apply_file_order)).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(app.getString(R.string.nexus_apply_file_order)).performSemanticsAction(SemanticsActions.OnClick)
        // The overwrite approved at the first apply still stands: the deploy writes over the game's file again.
        compose.waitUntil(20_000) { runBlocking { NexusModManager.dao(app).getInstallsWithStatus(ModInstallStatus.APPLIED.name) }.isNotEmpty() }
        assertEquals(modded, hollow.readText())
        assertEquals("embers=on", File(game, "data/embers.cfg").readText())
    }

    @Test
    fun aDeployedModWhoseFilesAreNotTrackedIsTakenOverAsItsOwn() = withModsDialog { scenario, game ->
        pickArchive(scenario, zipUri(app.cacheDir, "Old Mod/data/old.txt" to "old"))
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 1))
        applyAndWaitFor(1)
        // As an older deploy left it: the files are in the game, with no record of them.
        val install = runBlocking { NexusModManager.dao(app).getInstallsWithStatus(ModInstallStatus.APPLIED.name).single() }
        val root = NexusModManager.cacheRoot(app, install.appId)
        ModOwnershipStore.delete(root, install.installId)
        compose.onNodeWithText(app.getString(R.string.nexus_tab_issues)).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(app.getString(R.string.nexus_check_health)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_adopt_ownership))
        compose.onNodeWithText(app.getString(R.string.nexus_adopt_ownership)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_health_ok))
        assertEquals(listOf(File(game, "data/old.txt").absolutePath), ModOwnershipStore.read(root, install.installId)?.files?.map { it.targetPath })
        assertEquals("old", File(game, "data/old.txt").readText())
    }

    @Test
    fun restoringThePreviousDeploymentLeavesTheModDeployed() = withModsDialog { scenario, game ->
        pickArchive(scenario, zipUri(app.cacheDir, "Twice Mod/data/twice.txt" to "twice"))
        compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 1))
        applyAndWaitFor(1)
        // Applied again, the first deployment becomes the previous one.
        compose.onNodeWithText(app.getString(R.string.nexus_apply_placement)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.nexus_restore_previous_deployment))
        val install = runBlocking { NexusModManager.dao(app).getInstallsWithStatus(ModInstallStatus.APPLIED.name).single() }
        val root = NexusModManager.cacheRoot(app, install.appId)
        compose.onNodeWithText(app.getString(R.string.nexus_restore_previous_deployment)).performSemanticsAction(SemanticsActions.OnClick)
        // The restore takes the deployment out (its record kept as the previous one) and puts the earlier one back.
        compose.waitUntil(5_000) { ModOwnershipStore.readPrevious(root, install.installId)?.state == ModOwnershipState.DISABLED }
        compose.waitUntil(5_000) { runBlocking { NexusModManager.dao(app).getInstall(install.installId) }?.status == ModInstallStatus.APPLIED.name }
        assertEquals("twice", File(game, "data/twice.txt").readText())
    }

    /** What the browser does with [url]: the address the page sends it on to. */
    private fun browse(url: String): String =
        Net.http.newBuilder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }

    private fun deliver(scenario: ActivityScenario<MainActivity>, link: String) = scenario.onActivity { activity ->
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** A stand-in Nexus with [mods] published (each one file, `<name>.zip` holding `data/<name>.txt`), the app pointed at it. */
    private fun withNexus(vararg mods: Pair<Long, String>, block: (BackendStandIn) -> Unit) = BackendStandIn.start().use { server ->
        PrefManager.nexusApiBaseUrl = server.nexusApiUrl
        PrefManager.nexusAuthBaseUrl = server.nexusAuthUrl
        PrefManager.nexusWebBaseUrl = server.nexusWebUrl
        mods.forEach { (id, name) ->
            server.nexus.publish(NexusMods.Mod("modquest", id, name, "1.2", "", listOf(NexusMods.File(id * 10, "Main file", "$name.zip", "1.2", "MAIN", zipBytes("data/$name.txt" to name)))))
        }
        block(server)
    }

    /** Connects the account (the browser opens the sign-in page, which sends it back with a code) and imports from [url]. */
    private fun signInAndImport(server: BackendStandIn, scenario: ActivityScenario<MainActivity>, url: String) {
        compose.onNodeWithText(app.getString(R.string.nexus_account_connect)).performClick()
        // The browser opens once the tap's work has run.
        compose.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        deliver(scenario, browse(shadowOf(app).nextStartedActivity.data.toString()))
        compose.waitForText(server.nexus.accountName, substring = true)
        // Typed where it is: the test's scroll steps would wait for the queued dispatcher and never end.
        compose.onNodeWithText(app.getString(R.string.nexus_mod_url)).performTextInput(url)
        compose.onNodeWithText(app.getString(R.string.nexus_import_from_url)).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aCollectionsRequiredModsAreImportedAndDeployedInTheProfilesOrder() = withNexus(4L to "core", 5L to "extra") { server ->
        server.nexus.collections["fine"] = NexusMods.Collection("modquest", "fine", "Fine Quest", listOf(Triple(4L, 40L, false), Triple(5L, 50L, true)))
        withModsDialog { scenario, game ->
            signInAndImport(server, scenario, "https://www.nexusmods.com/games/modquest/collections/fine")
            // The optional mod is left out until it is ticked.
            compose.waitForText(app.getString(R.string.nexus_collection_import, 1))
            compose.onNodeWithText(app.getString(R.string.nexus_collection_import, 1)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { File(game, "data/core.txt").isFile }
            assertFalse(File(game, "data/extra.txt").exists())
        }
    }

    @Test
    fun anAccountWithoutPremiumImportsAModFromItsNexusPageThroughTheWebsitesLink() = withNexus(42L to "better") { server ->
        server.nexus.premium = false
        withModsDialog { scenario, game ->
            signInAndImport(server, scenario, "https://www.nexusmods.com/modquest/mods/42")
            compose.waitForText(app.getString(R.string.nexus_import_file))
            compose.onNodeWithText(app.getString(R.string.nexus_import_file)).performSemanticsAction(SemanticsActions.OnClick)
            // Without premium the API gives no link: the file's page on the website hands one over as nxm://.
            compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
            deliver(scenario, browse(shadowOf(app).nextStartedActivity.data.toString()))
            compose.waitForText(app.getString(R.string.nexus_placement_files_planned, 1))
            applyAndWaitFor(1)
            assertEquals("better", File(game, "data/better.txt").readText())
        }
    }
}
