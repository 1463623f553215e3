/*
 * Tests UbisoftCloudSavesManager's pull before launch and push after exit against Cloud, an
 * in-memory transport installed through transportFactory. Setup writes a helper config with a
 * placeholder value for each listed cloud key. It stores credentials for user u1 that stay valid
 * for an hour, turns uploads on and swaps in the factory. Teardown resets the manager, restores
 * the production factory and logs out. The test uses two containers that share one Cloud, so the
 * second container acts as another device seeing the first one's upload.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Ubisoft cloud saves around a launch, through the manager's transport seam, against a cloud kept in memory. */
@RunWith(RobolectricTestRunner::class)
class UbisoftCloudSavesTest {
    /**
     * Steam app 4000 and uplay ID 55 match the single product that Cloud.ownedProducts reports,
     * (11, 55, 4000).
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val steamAppId = 4000
    private val uplayId = 55L

    /** The cloud: one record per game and the files it lists. */
    private class Cloud : UbisoftCloudTransport {
        /**
         * The entity stays null until the first writeEntity, so the first launch pulls from a
         * cloud that has no record.
         */
        var entity: UbisoftCloudEntity? = null
        val files = mutableMapOf<String, ByteArray>()
        /**
         * Counts the file names requested, not the files returned; the test expects 0 after an
         * unchanged relaunch.
         */
        var downloads = 0

        override fun entity(uplayId: Long) = entity
        override fun ownedProducts() = listOf(UbisoftOwnedProduct(11L, 55L, 4000))
        override fun download(uplayId: Long, filenames: List<String>): Map<String, ByteArray> {
            downloads += filenames.size
            // Names that have no stored file are dropped, so the result can be smaller than the
            // request.
            return filenames.mapNotNull { name -> files[name]?.let { name to it } }.toMap()
        }
        override fun upload(uplayId: Long, productId: Long?, files: Map<String, ByteArray>) {
            // Merges into the stored files, replacing any entry with the same name; productId is
            // not used.
            this.files += files
        }
        /**
         * Each write sets revision to the previous one plus 1 (1 when there was none) and becomes
         * the entity that entity() returns next.
         */
        override fun writeEntity(uplayId: Long, previous: UbisoftCloudEntity?, slots: List<UbisoftCloudSlot>, timestampSeconds: Long, pcName: String) =
            UbisoftCloudEntity("e", (previous?.revision ?: 0) + 1, null, slots, timestampSeconds.toString(), pcName).also { entity = it }
        override fun close() = Unit
    }

    private val cloud = Cloud()
    /**
     * The production factory is captured at construction so that reset() can put it back.
     */
    private val production = UbisoftCloudSavesManager.transportFactory

    @Before
    fun signedInWithCloudSettings() {
        val config = UbisoftHelperArchive.configFile(app.filesDir)
        config.parentFile!!.mkdirs()
        config.writeText(
            listOf("ubi.cloud.entities.url", "ubi.cloud.entity.url", "ubi.cloud.entity.name", "ubi.cloud.save.host", "ubi.cloud.save.path", "ubi.demux.host", "ubi.demux.service.cloudsave")
                .joinToString("\n") { "$it=x" },
        )
        UbisoftHelperConfig.reset()
        // The expiry is one hour ahead, and user ID "u1" is the folder that saveDir builds its
        // path from.
        UbisoftAuthManager.store(app, UbisoftCredentials("t", "s", System.currentTimeMillis() + 3_600_000, "u1", "p1", "Ubi"))
        PrefManager.ubisoftCloudSaveUploads = true
        // The lambda ignores both arguments and always hands back the same Cloud, so its state
        // carries across launches and containers.
        UbisoftCloudSavesManager.transportFactory = { _, _ -> cloud }
    }

    @After
    fun reset() {
        UbisoftCloudSavesManager.resetForTest()
        UbisoftCloudSavesManager.transportFactory = production
        UbisoftAuthManager.logout(app)
    }

    /**
     * Resolves to Saved Games/Ubisoft/u1/55 inside the given container.
     */
    private fun saveDir(container: Container) = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Ubisoft/u1/$uplayId")

    private fun launch(container: Container) = runBlocking {
        UbisoftCloudSavesManager.syncBeforeLaunch(app, container, steamAppId, UbisoftCloudPreference.NONE)
    }

    @Test
    fun aSavePushedAfterExitIsPulledBackOnTheNextLaunchElsewhereAndAnUnchangedOneStays() = runBlocking {
        val here = ContainerUtils.getContainer(app, "CUSTOM_GAME_7")
        val elsewhere = ContainerUtils.getContainer(app, "CUSTOM_GAME_8")
        // The first launch still returns Synced even though the cloud has no record yet.
        assertEquals(UbisoftCloudSavesManager.PullResult.Synced, launch(here))
        // 16 zero bytes come before the payload, the same layout the planner test uses.
        val save = File(saveDir(here), "1.save").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16) + "level 3, 40 coins".toByteArray()) }
        assertTrue(UbisoftCloudSavesManager.syncAfterExit(app, here, steamAppId))

        // The local file 1.save is stored in the cloud under the name "1".
        val uploaded = cloud.files.getValue("1")
        assertEquals(UbisoftSaveFile.newHash(save.readBytes()), cloud.entity!!.slots.single().hash)
        assertArrayEquals(uploaded, save.readBytes())

        // Relaunching the same container finds the cloud hash equal to the last sync, so it
        // requests no download and downloads stays 0.
        assertEquals(UbisoftCloudSavesManager.PullResult.Synced, launch(here))
        assertEquals(0, cloud.downloads)

        // The other container has no local copy, so its launch pulls the uploaded bytes.
        assertEquals(UbisoftCloudSavesManager.PullResult.Synced, launch(elsewhere))
        assertArrayEquals(uploaded, File(saveDir(elsewhere), "1.save").readBytes())
    }
}
