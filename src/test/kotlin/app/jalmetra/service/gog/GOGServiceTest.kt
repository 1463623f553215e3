/*
 * Exercises GOGService and the screens that use it under Robolectric, most tests against a local
 * server whose GOG API serves products, installers, extras and chunked depots. Each test seeds
 * either that server or the game table directly, and creates the service through Robolectric so
 * its onCreate runs. It then drives the activity the rule launched or calls the service's static
 * entry points. Downloads and launches finish off the test thread, so checks wait by polling UI
 * nodes or service state, such as getDownloadInfo turning null or xEnvironment being cleared.
 */
package app.jalmetra.service.gog

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GOGGame
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.ui.component.dialog.GOGGameManagerDialog
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.openGameMenu
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import com.winlator.container.Container
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.BackendStandIn
import standin.GogApi
import standin.KnownConfigs
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The GOG service and a GOG game's page as the app starts them, against the GOG API's stand-in. */
@RunWith(RobolectricTestRunner::class)
class GOGServiceTest {
    /**
     * Launches MainActivity before each test; compose.activity is the handle used for setContent
     * and for Robolectric shadows.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /**
     * runBlocking lets the body call suspend functions such as the DAO inserts and the DLC lookup.
     */
    @Test
    fun theGameManagerDialogListsEachDlcsKindSizeAndInstallState() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.gogApiBaseUrl = server.gogApiUrl
            // Builds a Windows installer for one language with a single file of the given size, so
            // that installer's size is just that byte count.
            val installer = { lang: String, size: Int -> GogApi.Item("setup", os = "windows", language = lang, files = mapOf("$lang-setup" to ByteArray(size))) }
            // The base game has a 70-byte German and a 50-byte English installer; asked for
            // German, the base download size must come out as 70.
            server.gogApi.publish(GogApi.Product("100", "Base", listOf(installer("de", 70), installer("en", 50)), emptyList(), listOf("201", "202", "203", "204")))
            // A DLC with an installer only for macOS, beside an English and a German one for Windows.
            server.gogApi.publish(GogApi.Product("201", "Soundtrack", listOf(GogApi.Item("mac", os = "mac", language = "de", files = mapOf("m" to ByteArray(9))), installer("en", 30), installer("de", 40)), emptyList(), emptyList()))
            // No installer, only a game add-ons extra: its files' 5 + 6 = 11 bytes make it a
            // BONUS, installed because the base game's row lists 202.
            server.gogApi.publish(GogApi.Product("202", "Artbook", emptyList(), listOf(GogApi.Item("art", type = "game add-ons", files = mapOf("a" to ByteArray(5), "b" to ByteArray(6)))), emptyList()))
            // Its only extra is of type wallpapers, which gives size 0 and kind NONE.
            server.gogApi.publish(GogApi.Product("203", "Goodies", emptyList(), listOf(GogApi.Item("wallpaper", type = "wallpapers", files = mapOf("w" to ByteArray(3)))), emptyList()))
            // 204 is not in the stand-in: its downloads can't be fetched. Its title comes from the library.
            app.gogGameDao.insertAll(listOf(GOGGame("100", installedDlcIds = listOf("202")), GOGGame("204", title = "Expansion")))
            Robolectric.buildService(GOGService::class.java).create()

            // Returns a Result; getOrThrow surfaces the lookup's failure if there is one.
            val options = GOGService.getDlcOptions(app, "100", "german").getOrThrow()

            assertEquals(70L, options.baseDownloadSize)
            // Options follow the base product's DLC order; each gives id, title, size, a second
            // number that is zero throughout, the boolean true only for the installed 202, and the
            // kind.
            assertEquals(
                listOf(
                    GogDlcOption("201", "Soundtrack", 40, 0, false, GogDlcKind.INSTALLER),
                    GogDlcOption("202", "Artbook", 11, 0, true, GogDlcKind.BONUS),
                    GogDlcOption("203", "Goodies", 0, 0, false, GogDlcKind.NONE),
                    GogDlcOption("204", "Expansion", 0, 0, false, GogDlcKind.UNKNOWN),
                ),
                options.dlcs,
            )
            // A game the API doesn't know fails the whole list.
            assertEquals(true, GOGService.getDlcOptions(app, "999", "english").isFailure)

            // The dialog picks what can be installed: the installed DLC stays, the installer DLC is
            // added; neither the one without content nor the unresolved one is offered.
            var picked: Set<String>? = null
            // Registered disk stats for app.filesDir, so a StatFs read of that path returns
            // numbers under Robolectric.
            ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000)
            // setContent must run on the main thread; it replaces the activity's screen with the
            // dialog alone.
            compose.runOnUiThread {
                compose.activity.setContent {
                    // The fifth argument receives the set the dialog confirms, kept in picked for
                    // the check below.
                    GOGGameManagerDialog(true, false, { GameDisplayInfo("Base", 100) }, { "german" }, { picked = it }, {})
                }
            }
            compose.waitForText("Soundtrack")
            // onNodeWithText needs exactly one match, so exactly one row may carry the
            // not-installable label.
            compose.onNodeWithText(app.getString(R.string.gog_dlc_not_installable)).assertExists()
            compose.onNodeWithText(app.getString(R.string.install)).performClick()
            // 201 joins 202, which stays as installed; 203 and 204 must not be in the confirmed
            // set.
            assertEquals(setOf("201", "202"), picked)
        }
    }

    @Test
    fun aGameInstallsFromItsPageChunkByChunkAndUninstalls() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.gogApiBaseUrl = server.gogApiUrl
            PrefManager.gogContentBaseUrl = server.gogContentUrl
            // With 8-byte chunks, the 21-byte exe splits 8 + 8 + 5, and the 16-byte shared file
            // splits into two identical ABCDEFGH chunks.
            server.gogApi.chunkSize = 8
            val shared = "ABCDEFGHABCDEFGH".toByteArray()
            // The * depot applies to any language, while the en-US and de-DE depots both write
            // lang/text.txt, so only one of them may end up on disk.
            server.gogApi.publish(GogApi.Product("300", "Quest", emptyList(), emptyList(), listOf("301"), listOf(
                GogApi.Depot(listOf("*"), mapOf("bin/game.exe" to ByteArray(21) { it.toByte() }, "data/a.dat" to shared)),
                GogApi.Depot(listOf("en-US"), mapOf("lang/text.txt" to "english".toByteArray())),
                GogApi.Depot(listOf("de-DE"), mapOf("lang/text.txt" to "deutsch".toByteArray())),
            )))
            // The DLC has both an installer and a depot; the checks below expect its depot file in
            // the game folder.
            val dlcInstaller = GogApi.Item("setup", os = "windows", language = "en", files = mapOf("s" to ByteArray(4)))
            server.gogApi.publish(GogApi.Product("301", "Quest DLC", listOf(dlcInstaller), emptyList(), emptyList(), listOf(GogApi.Depot(listOf("*"), mapOf("dlc/extra.pak" to "more".toByteArray())))))
            app.gogGameDao.insert(GOGGame("300", title = "Quest"))
            Robolectric.buildService(GOGService::class.java).create()
            ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000)
            // A known config for the game: its container is made from it at the install.
            PrefManager.apiBaseUrl = server.baseUrl
            // The dxwrapper value of this known-config run is checked on container GOG_300 once
            // the install is done.
            server.knownConfigs.runs += KnownConfigs.Run("Quest", "GOG", "", 5, mapOf("dxwrapper" to "wined3d"), emptyList())

            // Home's row opens the game's page; Install picks the DLC, then the download runs.
            compose.tapWhenShown("Quest")
            // The page reads the game before it says whether it is installed.
            compose.waitForText(app.getString(R.string.not_installed))
            // The page's Install opens the DLC picker, which lists Quest DLC.
            compose.onNodeWithText(app.getString(R.string.install)).performClick()
            compose.waitForText("Quest DLC")
            // Two nodes read Install now; the one inside the dialog confirms the picked DLC.
            compose.onNode(hasText(app.getString(R.string.install)) and hasAnyAncestor(isDialog())).performClick()
            // Done only when the page shows Uninstall and the service holds no download for 300,
            // so the files are final before they are read.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(app.getString(R.string.uninstall)).fetchSemanticsNodes().isNotEmpty() && GOGService.getDownloadInfo("300") == null }

            val game = app.gogGameDao.getById("300")!!
            val dir = java.io.File(game.installPath)
            assertEquals(true, game.isInstalled)
            // The DLC ticked in the picker is recorded on the game row.
            assertEquals(listOf("301"), game.installedDlcIds)
            assertEquals(ByteArray(21) { it.toByte() }.toList(), dir.resolve("bin/game.exe").readBytes().toList())
            // Both halves come from the one ABCDEFGH chunk, which the request count below expects
            // to have been fetched once; maxOrNull gives null on an empty map, which fails that
            // check too.
            assertEquals("ABCDEFGHABCDEFGH", dir.resolve("data/a.dat").readText())
            // The English depot's copy, not the German one.
            assertEquals("english", dir.resolve("lang/text.txt").readText())
            assertEquals("wined3d", ContainerUtils.getContainer(app, "GOG_300").dxWrapper)
            assertEquals("more", dir.resolve("dlc/extra.pak").readText())
            // A chunk two places use is fetched once.
            assertEquals(1, server.gogApi.chunkRequests.values.maxOrNull())

            // A newer build on GOG: the page, opened again, offers the update, which downloads it.
            compose.onNodeWithText(app.getString(R.string.update_now)).assertDoesNotExist()
            // Republishing id 300 replaces its build with a single depot whose exe now holds v2.
            server.gogApi.publish(GogApi.Product("300", "Quest", emptyList(), emptyList(), listOf("301"), listOf(GogApi.Depot(listOf("*"), mapOf("bin/game.exe" to "v2".toByteArray())))))
            // Closing and reopening makes the page load the game again and compare it with the
            // newer build.
            compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
            compose.onNodeWithText("Quest").performClick()
            compose.tapWhenShown(app.getString(R.string.update_now))
            // Waits for the download to clear and the update button to go, so the new exe is
            // written before it is read.
            compose.waitUntil(20_000) { GOGService.getDownloadInfo("300") == null && compose.onAllNodesWithText(app.getString(R.string.update_now)).fetchSemanticsNodes().isEmpty() }
            assertEquals("v2", dir.resolve("bin/game.exe").readText())
            // The update keeps the installed DLC list as it was.
            assertEquals(listOf("301"), app.gogGameDao.getById("300")!!.installedDlcIds)

            // Uninstall deletes the folder and the page offers the install again.
            compose.onNodeWithText(app.getString(R.string.uninstall)).performClick()
            compose.waitForText(app.getString(R.string.not_installed))
            // The whole install folder is gone, not just its files.
            assertEquals(false, dir.exists())
            assertEquals(false, app.gogGameDao.getById("300")!!.isInstalled)
        }
    }

    @Test
    fun aDlcWithoutADepotInstallsFromItsOwnDownloadWithinTheDownloadsSize() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.gogApiBaseUrl = server.gogApiUrl
            PrefManager.gogContentBaseUrl = server.gogContentUrl
            // One entry, Extras/map.txt holding north; use closes the zip stream, which writes its
            // directory, before the bytes are taken.
            val addOn = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { it.putNextEntry(ZipEntry("Extras/map.txt")); it.write("north".toByteArray()) }
            }.toByteArray()
            server.gogApi.publish(GogApi.Product("500", "Isle", emptyList(), emptyList(), listOf("501"), listOf(GogApi.Depot(listOf("*"), mapOf("isle.exe" to ByteArray(40))))))
            // The DLC has no installer and no depot, only a game add-ons extra carrying the zip.
            server.gogApi.publish(GogApi.Product("501", "Isle Maps", emptyList(), listOf(GogApi.Item("maps", type = "game add-ons", files = mapOf("maps.zip" to addOn))), emptyList()))
            app.gogGameDao.insert(GOGGame("500", title = "Isle"))
            Robolectric.buildService(GOGService::class.java).create()

            // Called directly, without the UI; the returned download is kept so its progress can
            // be read once it finishes.
            val download = GOGService.downloadGame("500", "english", setOf("501")).getOrThrow()
            compose.waitUntil(20_000) { GOGService.getDownloadInfo("500") == null }

            // The add-on is unpacked into the game, and its bytes were counted in the download's size.
            assertEquals("north", java.io.File(app.gogGameDao.getById("500")!!.installPath, "Extras/map.txt").readText())
            // Progress of exactly 1 means the bytes done equal the total, so the 40-byte exe and
            // the zip were counted on both sides.
            assertEquals(1f, download.getProgress())
        }
    }

    @Test
    fun exportFilesCopiesAPickedFileOfTheGameToDownloads() = runBlocking {
        // An installed game set up by hand, with no server: a folder in filesDir holding
        // save/slot1.sav and a row pointing at it.
        val dir = java.io.File(app.filesDir, "GOG Games/Saga").apply { resolve("save").mkdirs() }
        dir.resolve("save/slot1.sav").writeText("level 3")
        app.gogGameDao.insert(GOGGame("400", title = "Saga", isInstalled = true, installPath = dir.path))
        Robolectric.buildService(GOGService::class.java).create()

        compose.tapWhenShown("Saga")
        // The page reads the game from the database before it offers the installed game's actions.
        compose.tapWhenShown(app.getString(R.string.export_files))
        // Opens the files browser's preset location, from which the save folder is entered.
        compose.onNodeWithText(app.getString(R.string.container_files_browser_preset_name)).performClick()
        compose.onNodeWithText("save").performClick()
        // onNode needs a single match: the only toggleable node is the checkbox for slot1.sav.
        compose.onNode(isToggleable()).performClick()
        // The export button's label carries the number of picked files, here 1.
        compose.onNodeWithText(app.getString(R.string.export_files_export_button, 1)).performClick()

        // Exports land in Downloads under JalmeTra and the game's title.
        val exported = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).resolve("JalmeTra/Saga/slot1.sav")
        // The export is done once the app says what it saved.
        val saved = app.getString(R.string.export_files_saved_result, 1, "").trim()
        compose.waitForText(saved, substring = true)
        assertEquals("level 3", exported.readText())
    }

    @Test
    fun importFilesCopiesPickedFilesIntoAFolderOfTheGameKeepingThoseAlreadyThere() = runBlocking {
        val dir = java.io.File(app.filesDir, "GOG Games/Tale").apply { resolve("save").mkdirs() }
        dir.resolve("save/slot1.sav").writeText("old")
        // Two files answer the picker: slot1.sav collides with the existing save, and slot2.sav is
        // new.
        val picked = java.io.File(app.cacheDir, "picked").apply { mkdirs() }
        val uris = listOf("slot1.sav" to "new", "slot2.sav" to "two").map { (name, text) -> Uri.fromFile(picked.resolve(name).apply { writeText(text) }) }
        app.gogGameDao.insert(GOGGame("410", title = "Tale", isInstalled = true, installPath = dir.path))
        Robolectric.buildService(GOGService::class.java).create()

        compose.openGameMenu("Tale")
        compose.onNodeWithText(app.getString(R.string.import_files_title)).performClick()
        compose.onNodeWithText(app.getString(R.string.import_files_pick)).performClick()
        // Tapping pick starts an activity for result, which the shadow records; its intent is
        // needed to answer it.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        // Both URIs go into the clip data, the form a multi-file pick returns.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        // Delivers RESULT_OK with that data as if the picker had returned.
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, result)
        compose.onNodeWithText(app.getString(R.string.container_files_browser_preset_name)).performClick()
        // The dialog scrolls: each control is brought into view before it is tapped.
        compose.onNodeWithText("save").performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.import_files_start)).performScrollTo().performClick()

        // A file of the same name stays as it was unless replacing is ticked, and is listed as not copied.
        compose.waitForText(app.getString(R.string.import_files_failed_header))
        // slot1.sav is named in the not-copied list.
        compose.onNodeWithText("slot1.sav").assertExists()
        assertEquals("two", dir.resolve("save/slot2.sav").readText())
        assertEquals("old", dir.resolve("save/slot1.sav").readText())
    }

    @Test
    fun anInstalledGamesOptimizeGoalIsPickedOnItsPageOnceSignedIn() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            // Signed out first, so picking a goal has to pass through the sign-in dialog.
            AccountApi.signOut()
            // The install path only needs to exist, and filesDir does.
            app.gogGameDao.insert(GOGGame("500", title = "Odyssey", isInstalled = true, installPath = app.filesDir.path))
            ContainerUtils.getContainer(app, "GOG_500")
            Robolectric.buildService(GOGService::class.java).create()

            compose.tapWhenShown("Odyssey")
            compose.tapWhenShown(app.getString(R.string.option_optimize))
            // The wait that follows runs the suspend readState blocking inside its poll; a null
            // state keeps it waiting until the stored profile is QUALITY.
            compose.tapWhenShown(app.getString(OptimizeProfile.QUALITY.title))
            // Signed out, the goal waits for the sign-in dialog, whose device code the stand-in approves.
            compose.waitUntil(10_000) { runBlocking { OptimizeController.readState(app, "GOG_500")?.activeProfile } == OptimizeProfile.QUALITY }
        }
    }

    @Test
    fun aDlcsInstallerRunsInTheGamesContainerBeforeTheGameStarts() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            val installDir = java.io.File(app.filesDir, "GOG Games/Bonus Quest").apply { mkdirs() }
            installDir.resolve("quest.exe").writeText("MZ")
            // The DLC's download was an installer, which its install queued for the next launch.
            val dlcDir = GOGBonusDlcInstaller.dlcDir(installDir, "901").apply { mkdirs() }
            // The installer is written into DLC 901's folder, as dlcDir resolves it under the
            // install dir.
            dlcDir.resolve("setup_dlc.exe").writeText("MZ")
            GOGBonusDlcInstaller.applyFiles(installDir, dlcDir, listOf("setup_dlc.exe"), DownloadInfo(901))
            app.gogGameDao.insert(GOGGame("900", title = "Bonus Quest", isInstalled = true, installPath = installDir.path))
            ContainerUtils.getContainer(app, "GOG_900")
            Robolectric.buildService(GOGService::class.java).create()

            compose.tapWhenShown("Bonus Quest")
            compose.tapWhenShown(app.getString(R.string.play))
            compose.waitForText("quest.exe")
            // runs() lists the commands launched so far, in order.
            val commands = BionicProgramLauncherComponent.runs().map { it.command }
            // indexOfLast gives -1 if the silent installer on drive A never ran.
            val dlc = commands.indexOfLast { "A:\\_gog_bonus\\901\\setup_dlc.exe /VERYSILENT" in it }
            // The installer's run must exist and come before the game's own launch, whose command
            // ends in quest.exe and a closing quote; on failure the message prints every command.
            assertTrue(commands.toString(), dlc >= 0 && dlc < commands.indexOfLast { it.endsWith("quest.exe\"") })
            // Drive A: is the game's folder, where the installer installs.
            val drives = Container.drivesIterator(ContainerUtils.getContainer(app, "GOG_900").drives)
            // drivesIterator yields letter and path pairs from the container's drives string; A
            // must map to the game folder.
            assertEquals(installDir.path, drives.single { it[0] == "A" }[1])

            // Lets pending UI work finish before back opens the in-game menu with Exit.
            compose.waitForIdle()
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            // xEnvironment is cleared once the session has shut down, so nothing keeps running
            // into the next test.
            compose.waitUntil(20_000) { PluviaApp.xEnvironment == null }
        }
    }
}
