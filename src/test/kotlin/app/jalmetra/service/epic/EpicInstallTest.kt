package app.jalmetra.service.epic

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import app.jalmetra.fexCoreWithCompiler
import app.jalmetra.shadercache.FozArchive
import app.jalmetra.shadercache.ShaderCacheKey
import app.jalmetra.shadercache.StagedPools
import app.jalmetra.utils.FexCodeMaps
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.BackendStandIn
import standin.EpicStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An Epic account's game, from the sign-in to its page's install, DLC update and uninstall, against Epic's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EpicInstallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    // In a language whose digits aren't ASCII, as the CDN's chunk paths still have them.
    @Config(qualifiers = "mr")
    fun anOwnedGameInstallsChunkByChunkItsDlcUpdatesAndABadChunkIsRefused() {
        BackendStandIn.start().use { server ->
            PrefManager.epicAuthBaseUrl = server.epicAuthUrl
            PrefManager.epicLauncherBaseUrl = server.epicLauncherUrl
            PrefManager.epicCatalogBaseUrl = server.epicCatalogUrl
            PrefManager.apiBaseUrl = server.baseUrl
            val store = server.epicStore
            store.chunkSize = 8
            val exe = ByteArray(21) { it.toByte() }
            store.publish(EpicStore.App("Quest", "Epic Quest", "ns1", "cat1", "1.0", mapOf("Quest.exe" to exe, "data\\a.pak" to "pak".toByteArray()), "Quest.exe"))
            store.publish(EpicStore.App("QuestDlc", "Epic Quest Extra", "ns1", "cat2", "1.0", mapOf("dlc/extra.pak" to "more".toByteArray()), mainGameCatalogId = "cat1"))
            store.publish(EpicStore.App("Other", "Not Owned", "ns2", "cat3", "1.0", emptyMap()))
            store.owned += listOf("Quest", "QuestDlc")
            // The shared shader cache has a pool for the game's DXVK, which its install stages.
            PrefManager.dxWrapperConfig = "version=2.3.1"
            val pool = ShaderCacheKey.of("epic:Quest", null).pools.single()
            val entry = "0123456789abcdef0123456789abcdef01234567".toByteArray().copyOf(56).also { it[40] = 4 }
            server.shaderPools.publish("epic:Quest", pool.layer, FozArchive.HEADER + entry + byteArrayOf(1, 2, 3, 4))
            Robolectric.buildService(EpicService::class.java).create()

            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("${EpicConstants.EPIC_REDIRECT_URI}?code=f00d")).setClass(app, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(redirect).use {
                // The owned game shows at home (its DLC and what the account doesn't own don't) and opens its page.
                compose.waitForText("Epic Quest")
                compose.onNodeWithText("Epic Quest Extra").assertDoesNotExist()
                compose.onNodeWithText("Not Owned").assertDoesNotExist()
                compose.onNodeWithText("Epic Quest").performClick()
                compose.tapWhenShown(app.getString(R.string.install))
                compose.waitForText(app.getString(R.string.uninstall))
                val dir = File(EpicConstants.getGameInstallPath(app, "Quest"))
                assertEquals(exe.toList(), dir.resolve("Quest.exe").readBytes().toList())
                assertEquals("pak", dir.resolve("data/a.pak").readText())
                assertEquals("more", dir.resolve("dlc/extra.pak").readText())
                assertEquals(mapOf("QuestDlc" to "1.0"), EpicInstallState.read(dir.path)!!.dlcVersions)
                assertEquals(1L, StagedPools.stagedVersion(StagedPools.dir(app.filesDir), pool))
                // Play runs the installed game in its session, an EOS SDK left replaced restored first; Exit ends it,
                // and the FEX code map the session wrote goes to the backend (code maps on, FEXCore with its compiler).
                dir.resolve("EOSSDK-Win64-Shipping.dll.gn-orig").writeText("original")
                val gameId = runBlocking { EpicService.getInstance()!!.epicManager.getGameByAppName("Quest")!!.id }
                val container = fexCoreWithCompiler(app, "EPIC_$gameId")
                compose.tapWhenShown(app.getString(R.string.play))
                compose.waitForText("Quest.exe")
                assertEquals("original", dir.resolve("EOSSDK-Win64-Shipping.dll").readText())
                assertEquals(false, dir.resolve("EOSSDK-Win64-Shipping.dll.gn-orig").exists())
                // The executable's record, then one block of it.
                val map = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(-1).putInt(-17).putLong(0x1234).putLong(0x1234).putInt(0x40).array()
                File(FexCodeMaps.codeMapDir(container), "Quest-1.bin").apply { parentFile!!.mkdirs(); writeBytes(map) }
                it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
                compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
                compose.awaitSessionEnd()
                compose.waitUntil(10_000) { server.codeMaps.isNotEmpty() }
                compose.waitForText(app.getString(R.string.uninstall))

                // A newer Live build of the installed DLC: the page, opened again, offers the update, which installs it.
                store.publish(EpicStore.App("QuestDlc", "Epic Quest Extra", "ns1", "cat2", "1.1", mapOf("dlc/extra.pak" to "even more".toByteArray()), mainGameCatalogId = "cat1"))
                compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
                compose.onNodeWithText("Epic Quest").performClick()
                compose.tapWhenShown(app.getString(R.string.update_now))
                compose.waitUntil(20_000) { EpicInstallState.read(dir.path)?.dlcVersions == mapOf("QuestDlc" to "1.1") }
                assertEquals("even more", dir.resolve("dlc/extra.pak").readText())

                // Uninstall removes the folder; a chunk that doesn't match the manifest fails the install.
                compose.tapWhenShown(app.getString(R.string.uninstall))
                compose.waitForText(app.getString(R.string.install))
                assertEquals(false, dir.exists())
                store.corruptChunks = true
                compose.onNodeWithText(app.getString(R.string.install)).performClick()
                compose.waitUntil(20_000) { EpicService.getDownloadInfo(runBlocking { EpicService.getInstance()!!.epicManager.getGameByAppName("Quest")!!.id }) == null }
                compose.waitForText(app.getString(R.string.install))
                assertEquals(false, dir.resolve("Quest.exe").exists())
                assertEquals(false, runBlocking { EpicService.getInstance()!!.epicManager.getGameByAppName("Quest")!!.isInstalled })
            }
        }
    }
}
