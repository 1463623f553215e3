package app.jalmetra.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.awaitSessionEnd
import app.jalmetra.onSignInPage
import app.jalmetra.data.SteamApp
import app.jalmetra.enums.AppType
import app.jalmetra.service.ea.EaSteamLinkGate
import app.jalmetra.ui.screen.auth.EaSteamLinkActivity
import app.jalmetra.ui.screen.xserver.SteamHostStatusWatch
import app.jalmetra.ui.util.SteamSaveTransfer
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.SteamHostAuth
import app.jalmetra.workshop.WorkshopManager
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForSnackbar
import app.jalmetra.waitForText
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Semaphore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.BackendStandIn
import standin.Steam

/** A Steam game's page downloads the account's game from the Steam stand-in (install, pause and resume, update, uninstall), plays it through SteamHost and moves its saves to and from an archive. */
@RunWith(RobolectricTestRunner::class)
class SteamDownloadTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    private val exe = ByteArray(21) { it.toByte() }

    /** "Ember Valley" (app 4000) with its Windows depot at [manifest], a Linux and a French one beside it; its page open. */
    private fun withEmberValley(manifest: Long, block: BackendStandIn.(Steam, File, ActivityScenario<MainActivity>) -> Unit) = BackendStandIn.start().use { server ->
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
                // The sign-in's last write (the app info) is in before home's list is tapped; a card that goes as the list
                // changes under the tap is tapped again.
                compose.waitUntil(20_000) { SteamService.getAppInfoOf(4000)?.ufs?.isNotEmpty() == true }
                openEmberValley()
                server.block(steam, File(SteamService.getAppDirPath(4000)), it)
            }
        } finally {
            SteamService.userSteamId = null
            SteamService.refreshToken = null
        }
    }

    /** Taps home's Ember Valley card, again when it goes as the list changes under the tap. */
    private fun openEmberValley() {
        val deadline = System.currentTimeMillis() + 20_000
        while (runCatching { compose.onNodeWithText("Ember Valley").performClick() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "home never showed Ember Valley" }
            Thread.sleep(100)
        }
    }

    private fun publish(steam: Steam, manifest: Long) {
        steam.apps[4000] = Steam.App(4000, "Ember Valley", listOf(
            Steam.Depot(4001, mapOf("public" to manifest)),
            Steam.Depot(4002, mapOf("public" to 88L), os = "linux"),
            Steam.Depot(4003, mapOf("public" to 99L), language = "french"),
        ), achievements = listOf(Steam.Achievement("FIRST_SPARK", "First Spark"), Steam.Achievement("EMBERS", "Embers")),
            saveFiles = listOf(Steam.SaveFile("WinAppDataLocal", "EmberValley/{64BitSteamID}", "*.sav", recursive = true)))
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
            openEmberValley()
            compose.tapWhenShown(app.getString(R.string.update_now))
            compose.waitUntil(20_000) { dir.resolve("data/a.pak").readText() == "pak, patched" }

            // Uninstall removes the folder; a chunk that doesn't match the manifest fails the install, which the page says.
            compose.tapWhenShown(app.getString(R.string.uninstall))
            compose.waitForText(app.getString(R.string.install))
            assertFalse(dir.exists())
            steam.corruptChunks = true
            val gate = Semaphore(0).also { steam.chunkGate = it }
            compose.onNodeWithText(app.getString(R.string.install)).performClick()
            compose.waitForText(app.getString(R.string.pause_download))
            steam.chunkGate = null
            gate.release(100)
            compose.waitForSnackbar(app.getString(R.string.contents_install_failed, "Chunk "), substring = true)
            compose.waitForText(app.getString(R.string.install))
            assertFalse(dir.resolve("ember.exe").exists())
            assertNull(SteamService.getInstalledApp(4000))
        }
    }

    @Test
    fun playGoesThroughSteamHostSignedInWithTheSessionsTokenShowsUnlockedAchievementsJoinsAFriendsInviteAndARevokedTokenEndsInItsFailure() = withEmberValley(77) { steam, _, scenario ->
        steam.manifests[77] = mapOf("ember.exe" to exe)
        compose.tapWhenShown(app.getString(R.string.install))
        compose.waitForText(app.getString(R.string.uninstall))
        ContainerUtils.getContainer(app, "STEAM_4000").apply { isLaunchHeadlessSteam = true; saveData() }
        compose.tapWhenShown(app.getString(R.string.play))
        // SteamHost signed in and started the game: its window shows.
        compose.waitForText("ember.exe")
        val steamHost = BionicProgramLauncherComponent.runs().last { "steamhost.exe" in it.command }
        assertTrue("STEAMHOST_TOKEN=${SteamHostAuth.seal(app.packageName, SteamService.refreshToken!!)}" in steamHost.environment)
        // Two achievements the game unlocks together show over it in turn, each by the name the game's schema gives.
        BionicProgramLauncherComponent.unlockAchievement("FIRST_SPARK")
        BionicProgramLauncherComponent.unlockAchievement("EMBERS")
        compose.waitForSnackbar("First Spark")
        compose.waitForSnackbar("Embers")
        // A friend's invite shows over the game by their name; Join hands SteamHost their lobby as Steam's link, and the invite goes.
        steam.friends[76561198000000002L] = Steam.Friend("Rowan", 4000, 109775241000000001L)
        steam.invite(76561198000000002L)
        compose.waitForText("Rowan")
        compose.onNodeWithText("Join").performClick()
        compose.waitUntil(10_000) { BionicProgramLauncherComponent.runs().any { "steam://joinlobby/4000/109775241000000001/76561198000000002" in it.command } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Rowan").fetchSemanticsNodes().isEmpty() }
        scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitSessionEnd()

        // Steam no longer takes the session's token: SteamHost's logon fails with Steam's connection failure, the
        // session ends, and the game never starts.
        steam.revokeTokens()
        val runs = BionicProgramLauncherComponent.runs().size
        compose.tapWhenShown(app.getString(R.string.play))
        var failure: String? = null
        compose.waitUntil(20_000) { SteamHostStatusWatch.takeFailure()?.also { failure = it } != null }
        assertEquals(app.getString(R.string.steam_launch_failed_connection, app.getString(R.string.steam_offline_mode)), failure)
        // Back on the game's page, which says why.
        compose.waitForSnackbar(failure!!)
        compose.awaitSessionEnd()
        assertTrue(BionicProgramLauncherComponent.runs().drop(runs).none { "ember.exe" in it.command })
        compose.waitForText(app.getString(R.string.play))
    }

    @Test
    fun anEaTitleIsLicensedBeforeItStartsOnceSignedInAndSteamIsLinkedAndItsLsxServerAnswersTheGame() = withEmberValley(77) { steam, _, scenario ->
        // EA's installer data lists the game's content ids; the account buys it under the second, through Steam.
        steam.manifests[77] = mapOf("ember.exe" to exe, "__Installer/installerdata.xml" to
            "<DiPManifest><contentIDs><contentID>Origin.OFR.50.0001</contentID><contentID>Origin.OFR.50.0002</contentID></contentIDs></DiPManifest>".toByteArray())
        PrefManager.eaAuthBaseUrl = eaAuthUrl
        PrefManager.eaServicesBaseUrl = eaServicesUrl
        compose.tapWhenShown(app.getString(R.string.install))
        compose.waitForText(app.getString(R.string.uninstall))
        ContainerUtils.getContainer(app, "STEAM_4000").apply { isLaunchHeadlessSteam = true; saveData() }

        val runs = BionicProgramLauncherComponent.runs().size
        // No EA account is stored: the launch opens EA's sign-in page, and closed without one, it ends.
        compose.tapWhenShown(app.getString(R.string.play))
        compose.onSignInPage { compose.onNode(hasContentDescription(app.getString(R.string.close)) and hasAnyAncestor(isDialog())).performClick() }
        compose.waitForSnackbar(app.getString(R.string.ea_login_failed))
        compose.awaitSessionEnd()

        /**
         * Plays the game, [signingIn] on EA's sign-in page first (it redirects with a code, which the device hands in); EA
         * refuses the unlinked purchase, so EA's connections page opens, and the user closes it having [linked] Steam or not.
         */
        fun playThroughTheLinkPage(linked: Boolean, signingIn: Boolean = false) {
            compose.tapWhenShown(app.getString(R.string.play))
            if (signingIn) compose.onSignInPage { page ->
                val signIn = URL(shadowOf(page).lastLoadedUrl).openConnection() as HttpURLConnection
                signIn.instanceFollowRedirects = false
                shadowOf(page).webViewClient.onPageStarted(page, signIn.getHeaderField("Location"), null)
            }
            compose.waitUntil(20_000) { shadowOf(app).nextStartedActivity?.component?.className == EaSteamLinkActivity::class.java.name }
            if (linked) ea.owned += "Origin.OFR.50.0002"
            EaSteamLinkGate.deliver(true)
        }
        playThroughTheLinkPage(linked = false, signingIn = true)
        compose.waitForText("has no entitlement for content Origin.OFR.50.0001 (tried 2 ids)", substring = true)
        assertTrue(BionicProgramLauncherComponent.runs().drop(runs).none { "ember.exe" in it.command })

        playThroughTheLinkPage(linked = true)
        compose.waitForText("ember.exe")
        // The game finds its LSX server at the port it was handed, which grants its licence under the linked id.
        val port = BionicProgramLauncherComponent.runs().last { "steamhost.exe" in it.command }.environment.single { it.startsWith("EALsxPort=") }
            .substringAfter('=').toInt()
        Socket(InetAddress.getLoopbackAddress(), port).use { game ->
            game.getOutputStream().write("""<LSX><Request id="1"><GetGameToken ContentId="Origin.OFR.50.0002"/></Request></LSX>""".toByteArray() + 0)
            val answer = generateSequence { game.getInputStream().read().takeIf { it > 0 } }.map { it.toChar() }.joinToString("")
            assertTrue(answer, answer.contains("""<GameToken value="Origin.OFR.50.0002:"""))
        }
        scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitSessionEnd()
        // The session's end closes its LSX server.
        assertTrue(runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure)
        // Settings › Accounts shows the account signed in.
        compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        compose.onNodeWithText(ea.displayName).performScrollTo().assertExists()
    }

    @Test
    fun subscribedWorkshopItemsFilesAndManifestsDownloadIntoTheGameAndOneThatFailedGoesOnWhenThePageOpensAgain() = withEmberValley(77) { steam, _, _ ->
        // The first item's file is LZMA-packed, as some Workshop files are; the second's server is down at first.
        val packed = java.io.ByteArrayOutputStream().also { out ->
            org.tukaani.xz.LZMAOutputStream(out, org.tukaani.xz.LZMA2Options(), -1).use { it.write("lantern data".toByteArray()) }
        }.toByteArray()
        steam.publishedFiles[501] = Steam.PublishedFile(501, 4000, "Lantern Pack", "lanterns.pak", packed, preview = byteArrayOf(1, 2, 3))
        steam.publishedFiles[502] = Steam.PublishedFile(502, 4000, "River Skins", "skins/river.pak", "river".toByteArray())
        steam.publishedFilesDown += 502L
        // The third is a manifest of the game's Workshop depot.
        steam.manifests[6001] = mapOf("maps/dune.map" to "dune".toByteArray())
        steam.publishedFiles[503] = Steam.PublishedFile(503, 4000, "Dune Map", "", byteArrayOf(), manifest = 6001)
        compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
        compose.waitForText(app.getString(R.string.option_workshop))
        compose.onNodeWithText(app.getString(R.string.option_workshop)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("River Skins")
        compose.onAllNodes(isToggleable()).apply { (0..2).forEach { get(it).performClick() } }
        compose.onNodeWithText(app.getString(R.string.save)).performClick()
        val content = WorkshopManager.contentDir(app, 4000)
        compose.waitUntil(20_000) { File(content, "501/lanterns.pak").let { it.isFile && it.readText() == "lantern data" } }
        assertArrayEquals(byteArrayOf(1, 2, 3), File(content, "501/.preview").readBytes())
        compose.waitUntil(20_000) { File(content, "503/.workshop_complete").isFile }
        assertEquals("dune", File(content, "503/maps/dune.map").readText())
        assertFalse(File(content, "502/river.pak").exists())
        assertTrue(runBlocking { SteamService.instance!!.appDao.isWorkshopDownloadPending(4000) })

        // Back up, the page opened again goes on with the enabled item that failed.
        steam.publishedFilesDown.clear()
        compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
        openEmberValley()
        compose.waitUntil(20_000) { File(content, "502/river.pak").let { it.isFile && it.readText() == "river" } }
        compose.waitUntil(20_000) { !runBlocking { SteamService.instance!!.appDao.isWorkshopDownloadPending(4000) } }

        // The subscriptions come a page of 100 at a time; a blank title falls back to the item's id, and blank tags are dropped.
        (1L..101L).forEach { steam.publishedFiles[9000 + it] = Steam.PublishedFile(9000 + it, 4100, if (it == 101L) "" else "Item $it", "f", byteArrayOf(), listOf("Maps", " ", "Night")) }
        val subscribed = runBlocking { WorkshopManager.fetchSubscribedItems(4100) }!!
        assertEquals(101, subscribed.size)
        assertEquals("9101" to "Maps,Night", subscribed.last().let { it.title to it.tags })
    }

    /** Picks [file] in the document picker the page's options menu entry [option] opens, as Android hands it back. */
    private fun pickFromMenu(scenario: ActivityScenario<MainActivity>, option: Int, file: File) {
        compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
        compose.waitForText(app.getString(option))
        compose.onNodeWithText(app.getString(option)).performSemanticsAction(SemanticsActions.OnClick)
        // The entry's work runs on the main thread, which the test idles until the picker is asked for.
        val deadline = System.currentTimeMillis() + 10_000
        var asked: ShadowActivity.IntentForResult? = null
        while (asked == null) {
            check(System.currentTimeMillis() < deadline) { "no document picker was asked for" }
            compose.waitForIdle()
            scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult }
            if (asked == null) Thread.sleep(100)
        }
        scenario.onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun savesExportedToAnArchiveComeBackByteForByteWhenImported() = withEmberValley(77) { _, _, scenario ->
        // The game's save folder in its container, under the account's id, as its app info names it.
        val saves = File(ContainerUtils.getContainer(app, "STEAM_4000").rootDir, ".wine/drive_c/users/xuser/AppData/Local/EmberValley/${SteamService.userSteamId!!.convertToUInt64()}")
        val slot = ByteArray(300) { (it * 7).toByte() }
        File(saves, "slot1.sav").apply { parentFile!!.mkdirs() }.writeBytes(slot)
        File(saves, "auto/slot2.sav").apply { parentFile!!.mkdirs() }.writeText("autosave")
        File(saves, "notes.txt").writeText("not a save")
        val archive = File(app.cacheDir, "ember-saves.zip")
        compose.waitForText(app.getString(R.string.install))
        pickFromMenu(scenario, R.string.option_export_saves, archive)
        compose.waitForText(app.getString(R.string.saves_exported, 2))
        saves.deleteRecursively()
        pickFromMenu(scenario, R.string.option_import_saves, archive)
        compose.waitForText(app.getString(R.string.saves_imported, 2))
        assertEquals(slot.toList(), File(saves, "slot1.sav").readBytes().toList())
        assertEquals("autosave", File(saves, "auto/slot2.sav").readText())
        assertFalse(File(saves, "notes.txt").exists())
    }

    @Test
    fun anArchiveEntryGoesOnlyUnderARootTheGameStillHas() {
        val root = File(app.cacheDir, "save-root").toPath()
        val save = Steam.SaveFile("WinSavedGames", "Ember", "*")
        val game = SteamApp(4000, "Ember Valley", AppType.game, emptyMap(), ufs = org.json.JSONArray().put(org.json.JSONObject()
            .put("root", save.root).put("path", save.path).put("pattern", save.pattern)).toString())
        val rootId = SteamSaveTransfer.resolveExportRoots(game) { root.toString() }.single().rootId
        val rootMap = SteamSaveTransfer.resolveImportRoots(game, listOf(SteamSaveTransfer.SaveRoot(rootId, "C:/old"), SteamSaveTransfer.SaveRoot("gone", "C:/gone"))) { root.toString() }
        assertEquals(setOf(rootId), rootMap.keys)
        assertTrue(SteamSaveTransfer.writeArchiveEntry("a".byteInputStream(), "files/$rootId/slot.sav", rootMap))
        assertEquals("a", root.resolve("Ember/slot.sav").toFile().readText())
        // Out of its root, or under a root the game no longer has, nothing is written.
        assertFalse(SteamSaveTransfer.writeArchiveEntry("b".byteInputStream(), "files/$rootId/../../escaped.sav", rootMap))
        assertFalse(SteamSaveTransfer.writeArchiveEntry("c".byteInputStream(), "files/gone/slot.sav", rootMap))
        assertFalse(root.resolve("escaped.sav").toFile().exists())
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
