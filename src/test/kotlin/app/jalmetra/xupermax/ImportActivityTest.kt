/*
 * Drives ImportActivity under Robolectric against a BackendStandIn that serves releases, catalog
 * titles, packages and a Steam store. The activity uses classic Android views, so the helpers walk
 * the decor view tree. awaitText polls the main looper until a text shows and returns the buttons
 * in its row, while clickButton presses a button by label. confirmDialog accepts the latest alert
 * dialog, and pick answers the file picker. Steam tests create a SteamService before the activity
 * runs, read its appDao or the game folder afterwards, and destroy the service once the server is
 * closed.
 */
package app.jalmetra.xupermax

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.BuildConfig
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.forgetFileProviderRoots
import app.jalmetra.zipBytes
import app.jalmetra.zipUri
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CustomGameScanner
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import standin.BackendStandIn
import standin.Catalog
import standin.SteamStore

/**
 * The import activity, opened from home's menu: its update (a newer release is offered, downloaded,
 * checked and handed to the installer), the catalog's titles and packages, a game folder's import
 * and an installed game's config patch.
 */
@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {
    /**
     * An empty rule, because each test launches its activity through ActivityScenario itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty())

    /** Waits until a text (not a button's) reads [text]; the buttons beside it. */
    private fun ActivityScenario<ImportActivity>.awaitText(text: String): List<Button> {
        // Each attempt idles the main looper first, so posted updates reach the views before they
        // are searched.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            var found: List<Button>? = null
            onActivity { activity ->
                val shown = activity.window.decorView.all().firstOrNull { it is TextView && it !is Button && it.text == text }
                // found stays null while the text is missing; once it shows, the buttons among its
                // parent's direct children are returned, an empty list if it has none.
                found = (shown?.parent as? ViewGroup)?.let { row -> (0 until row.childCount).map(row::getChildAt).filterIsInstance<Button>() }
            }
            found?.let { return it }
            // After 20 seconds the check throws naming the missing text; otherwise the loop sleeps
            // 50 ms and tries again.
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed" }
            Thread.sleep(50)
        }
    }

    @Test
    fun aNewerReleaseDownloadsToTheInstallerAndADamagedOneIsRefused() {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            // The permission to request package installs is granted before any release is offered.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Registers block stats for the cache directory, so StatFs queries on it return these
            // numbers.
            ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000)
            // 300,000 bytes cycling through 0 to 250, so a copy one byte shorter differs from it.
            val apk = ByteArray(300_000) { (it % 251).toByte() }
            // This build's own release is no update.
            server.appRelease = BackendStandIn.AppRelease(BuildConfig.VERSION_CODE.toLong(), BuildConfig.VERSION_NAME, apk)
            ActivityScenario.launch(ImportActivity::class.java).use { it.awaitText(app.getString(R.string.xupermax_update_none)) }

            // Version code 999 is above this build's, so the activity offers an update.
            server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk)
            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                scenario.awaitText(app.getString(R.string.update_available)).first().performClick()
                scenario.awaitText(app.getString(R.string.xupermax_update_installer))
                // The bar reads 100 once the download has finished.
                scenario.onActivity { assertEquals(100, it.progressBar.progress) }
            }
            // The installer intent is the next activity the app started, read after the scenario
            // has closed.
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The handed URI must give back exactly the bytes the server served.
            assertEquals(apk.toList(), app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() }.toList())

            // A release whose download doesn't match its checksum is refused.
            server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk)
            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                val download = scenario.awaitText(app.getString(R.string.update_available)).first()
                // The offer was read while the full apk was served; this 299,999-byte copy,
                // swapped in before the click, is what the download gets.
                server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk.copyOf(299_999))
                download.performClick()
                scenario.awaitText(app.getString(R.string.xupermax_update_verify))
            }
        }
    }

    /** A patch of [path] from [before] to [after], as the picker hands it. */
    private fun patchFile(path: String, before: ByteArray, after: ByteArray) =
        zipUri(app.cacheDir, "patch.properties" to "path=$path\nbeforeSha256=${PatchCore.hash(before)}\nafterSha256=${PatchCore.hash(after)}\n", "replacement.bin" to after)

    /**
     * Presses the first button whose text equals the label's string; first throws at once if none
     * is shown, without waiting.
     */
    private fun ActivityScenario<ImportActivity>.clickButton(label: Int) = onActivity { activity ->
        activity.window.decorView.all().filterIsInstance<Button>().first { it.text == app.getString(label) }.performClick()
    }

    /**
     * Polls for up to 20 seconds, sleeping 50 ms and idling the looper each turn, until the latest
     * alert dialog is showing, then presses its positive button.
     */
    private fun confirmDialog() {
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) {
            check(System.currentTimeMillis() < deadline) { "no dialog showed" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Answers the activity's file picker with [file]. */
    private fun ActivityScenario<ImportActivity>.pick(file: Uri) = onActivity { activity ->
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Replies to the latest activity started for a result with RESULT_OK and the file as the
        // intent's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
    }

    @Test
    fun aCatalogTitleThatMayPlayJoinsTheLibraryAndOneThatMayNotDoesNot() {
        // The service is built and created before the activity runs, and its appDao is read
        // afterwards.
        val steam = Robolectric.buildService(SteamService::class.java).create()
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            // Title 440 has access "play" and 441 has "none".
            server.catalog.steam[440] = Catalog.SteamTitle("Team Game", "play")
            server.catalog.steam[441] = Catalog.SteamTitle("Closed Game", "none")
            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                scenario.awaitText("Team Game").single().performClick()
                // Only the playable title is reported as added; the other shows the not-visible
                // message.
                scenario.awaitText(app.getString(R.string.xupermax_added, "Team Game"))
                scenario.awaitText("Closed Game").single().performClick()
                scenario.awaitText(app.getString(R.string.xupermax_gaming_game_not_visible))
            }
            runBlocking {
                // Only the playable title reached the app table, and 441 finds nothing.
                assertEquals("Team Game", steam.get().appDao.getApp(440)?.name)
                assertNull(steam.get().appDao.getApp(441))
            }
        }
        steam.destroy()
    }

    @Test
    fun anImportedSteamFolderIsInstalledAndItsConfigPatchAppliesAndRestoresByteForByte() {
        val steam = Robolectric.buildService(SteamService::class.java).create()
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            PrefManager.steamStoreBaseUrl = server.steamStoreUrl
            server.catalog.steam[620] = Catalog.SteamTitle("Portal Two", "play")
            server.steamStore.apps[620] = SteamStore.App("Portal Two", emptyList())
            val folder = File(app.filesDir, "picked/P2").apply { File(this, "cfg").mkdirs() }
            File(folder, "portal2.exe").writeBytes(byteArrayOf(1))
            // The folder names app 620 in steam_appid.txt, and the import is expected to add it as
            // Portal Two.
            File(folder, "steam_appid.txt").writeText("620\n")
            // CRLF line endings are kept so the restore check below compares exact bytes.
            val original = "fov=75\r\n".toByteArray()
            val config = File(folder, "cfg/video.ini").apply { writeBytes(original) }
            val patched = "fov=90\r\n".toByteArray()

            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                scenario.onActivity { it.importFolder(folder) }
                // importFolder is called directly instead of through the picker, and the dialog it
                // raises is confirmed here.
                confirmDialog()
                scenario.awaitText(app.getString(R.string.xupermax_added, "Portal Two"))
                scenario.clickButton(R.string.xupermax_installed)
                // The first two buttons in the game's row are apply and restore, in that order.
                val (apply, restore) = scenario.awaitText("Portal Two")

                apply.performClick()
                scenario.pick(patchFile("cfg/video.ini", original, patched))
                scenario.awaitText(app.getString(R.string.xupermax_patch_applied))
                assertEquals(patched.toList(), config.readBytes().toList())

                // A patch made for other contents is refused and the file stays as it is.
                apply.performClick()
                // Its before hash fits neither the original nor the patched file, so the apply
                // fails with the app's mismatch message and the config keeps its patched bytes.
                scenario.pick(patchFile("cfg/video.ini", "fov=60".toByteArray(), "fov=120".toByteArray()))
                scenario.awaitText(app.getString(R.string.xupermax_failed, "La versión original no coincide"))
                assertEquals(patched.toList(), config.readBytes().toList())

                restore.performClick()
                // Restore takes the same patch that was applied and brings the original bytes
                // back.
                scenario.pick(patchFile("cfg/video.ini", original, patched))
                scenario.awaitText(app.getString(R.string.xupermax_patch_restored))
            }
            assertEquals(original.toList(), config.readBytes().toList())
            // Afterwards the folder holds just its three files, so no copies or temporary files
            // remain inside it.
            assertEquals(listOf("cfg/video.ini", "portal2.exe", "steam_appid.txt"), folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList())
        }
        steam.destroy()
    }

    @Test
    fun anIndependentPackageInstallsAsACustomGameAndADamagedOneLeavesNothing() {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            // Registers stats for the managed root, created here, so StatFs queries on it return
            // these numbers.
            ShadowStatFs.registerStats(CustomGameScanner.managedRoot(app).apply { mkdirs() }, 1000, 1000, 1000)
            // level1.dat is 4096 bytes and is checked after install to show the archive unpacked
            // in full.
            server.catalog.packages["moon"] = Catalog.Package("Moon Walk", zipBytes("bin/moon.exe" to byteArrayOf(7), "data/level1.dat" to ByteArray(4096) { it.toByte() }))
            server.catalog.packages["sun"] = Catalog.Package("Sun Run", zipBytes("sun.exe" to byteArrayOf(8)))
                ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                scenario.awaitText("Moon Walk").single().performClick()
                confirmDialog()
                scenario.awaitText(app.getString(R.string.xupermax_added, "Moon Walk"))

                // This is set before Sun Run is chosen, and its install is then expected to report
                // the download as damaged.
                server.catalog.damaged = zipBytes("sun.exe" to byteArrayOf(9))
                scenario.awaitText("Sun Run").single().performClick()
                confirmDialog()
                scenario.awaitText(app.getString(R.string.xupermax_failed, "Sun Run: the download is damaged"))
            }
            val installed = File(CustomGameScanner.managedRoot(app), "Moon Walk")
            // The file's full 4096 bytes are present in the installed folder.
            assertEquals(4096L, File(installed, "data/level1.dat").length())
            // Only Moon Walk is found, so the failed package left no game the scanner would see.
            assertEquals(listOf("Moon Walk"), CustomGameScanner.scan(app).map { it.name })
        }
    }

    @Test
    fun homesMenuOpensIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The options button opens home's menu, and its import item starts the activity.
            compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
            compose.onNodeWithText(app.getString(R.string.home_menu_import)).performClick()
        }
        // The next started intent names ImportActivity as its component.
        assertEquals(ImportActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
