package app.jalmetra.service.gog

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.GOGGame
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import standin.GogApi
import java.io.File

/** A GOG game's cloud saves, synced from its page's options menu, and the backup a sync takes, restored there. */
@RunWith(RobolectricTestRunner::class)
class GogCloudSavesTest {
    /**
     * The rule launches MainActivity itself, so every tap in this test lands on that activity's
     * UI.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Cast to PluviaApp so the test can reach gogGameDao as well as string resources.
     */
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /**
     * Opens the options menu by its content description, then taps the entry named by the given
     * string resource.
     */
    private fun option(label: Int) {
        compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
        // The menu's last entries lie below a small screen's edge.
        compose.onNodeWithText(app.getString(label)).performScrollTo().performClick()
    }

    @Test
    fun forceCloudSyncCopiesTheNewerSideAndItsBackupRestores() = runBlocking {
        BackendStandIn.start().use { server ->
            PrefManager.gogAuthBaseUrl = server.gogAuthUrl
            PrefManager.gogCloudStorageBaseUrl = server.gogCloudStorageUrl
            PrefManager.gogRemoteConfigBaseUrl = server.gogRemoteConfigUrl
            server.gogApi.publish(GogApi.Product("800", "Saga", emptyList(), emptyList(), emptyList(), saveLocations = mapOf("saves" to "<?DOCUMENTS?>\\Saga")))
            val installDir = File(app.filesDir, "GOG Games/Saga").apply { mkdirs() }
            GOGManifestUtils.writeLocalManifest(installDir, JSONObject().put("clientId", "client800"))
            app.gogGameDao.insert(GOGGame("800", title = "Saga", isInstalled = true, installPath = installDir.path))
            val saves = File(ContainerUtils.getContainer(app, "GOG_800").rootDir, ".wine/drive_c/users/xuser/Documents/Saga").apply { mkdirs() }
            // Sets the modification time, which is what decides the newer side.
            fun save(name: String, text: String, time: Long) = File(saves, name).apply { writeText(text); setLastModified(time) }
            // For slot1 the local time is 1,000,000 and the cloud's is 2,000,000, so the cloud
            // copy must come down.
            save("slot1.sav", "old", 1_000_000)
            // Slot2 exists only locally, so the sync must upload it.
            save("slot2.sav", "only here", 1_000_000)
            // For slot3 the local time is 3,000,000 and the cloud's is 1,500,000, so the local
            // copy must go up.
            save("slot3.sav", "newer here", 3_000_000)
            server.gogApi.cloud["client800/saves/slot1.sav"] = GogApi.CloudFile("newer in the cloud".toByteArray(), 2_000_000)
            server.gogApi.cloud["client800/saves/slot3.sav"] = GogApi.CloudFile("older in the cloud".toByteArray(), 1_500_000)
            Robolectric.buildService(GOGService::class.java).create()

            compose.tapWhenShown("Saga")
            // Signed out of GOG, the sync fails and says so.
            option(R.string.option_force_cloud_sync)
            compose.waitForText(app.getString(R.string.gog_cloud_sync_failed))
            // Slot1 still reads "old", which shows the failed sync downloaded nothing.
            assertEquals("old", File(saves, "slot1.sav").readText())

            GOGAuthManager.authenticateWithCode(app, "code").getOrThrow()
            option(R.string.option_force_cloud_sync)
            compose.waitForText(app.getString(R.string.gog_cloud_sync_done))
            assertEquals("newer in the cloud", File(saves, "slot1.sav").readText())
            assertEquals("only here", server.gogApi.cloud["client800/saves/slot2.sav"]!!.bytes.decodeToString())
            assertEquals("newer here", server.gogApi.cloud["client800/saves/slot3.sav"]!!.bytes.decodeToString())
            // The uploaded copy keeps the local modification time of 3,000,000.
            assertEquals(3_000_000L, server.gogApi.cloud["client800/saves/slot3.sav"]!!.lastModified)

            // The saves the download replaced were backed up first, and that backup restores them.
            option(R.string.option_restore_save_backup)
            // Two taps: the first picks the backup, the second confirms the restore with the
            // button.
            compose.onNodeWithText(app.getString(R.string.save_backup_restore)).performClick()
            compose.onNodeWithText(app.getString(R.string.save_backup_restore_button)).performClick()
            compose.waitForText(app.getString(R.string.save_backup_restored))
            // Slot1 reads "old" again, which is the content the download had overwritten.
            assertEquals("old", File(saves, "slot1.sav").readText())
        }
    }
}
