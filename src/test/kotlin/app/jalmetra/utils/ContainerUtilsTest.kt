/*
 * Exercises ContainerUtils together with ContainerManager, and its parsing of container ids and
 * drive strings. The first test depends on its order of steps. The id must not exist yet;
 * getContainer then creates the container with a wine prefix. The edited settings are written
 * back, read again through a new ContainerManager and compared, and finally the container is
 * deleted.
 */
package app.jalmetra.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.GameSource
import com.winlator.container.Container
import com.winlator.container.ContainerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContainerUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aContainerMadeForAGameIsFoundAgainWithItsSettings() {
        // Checked first so the later lookup shows getContainer made the container rather than
        // finding one left over.
        assertFalse(ContainerUtils.hasContainer(context, "STEAM_440"))
        val made = ContainerUtils.getContainer(context, "STEAM_440")
        assertTrue(File(made.rootDir, ".wine/system.reg").isFile)
        // copy keeps every other field as read from the container, so the equality below checks
        // those fields too.
        val data = ContainerUtils.toContainerData(made).copy(
            screenSize = "1920x1080",
            envVars = "DXVK_HUD=fps WINEDEBUG=-all",
            wincomponents = "direct3d=1,vcrun2010=1",
            useNativeWindowInput = "html5",
        )
        ContainerUtils.applyToContainer(context, "STEAM_440", data)

        // !! fails the test at once if no container carries that id.
        val found = ContainerManager(context).getContainerById("STEAM_440")!!
        assertEquals(data, ContainerUtils.toContainerData(found))
        // Exactly one container exists, so applying settings to an existing id added no second
        // one.
        assertEquals(listOf("STEAM_440"), ContainerManager(context).containers.map { it.id })
        assertTrue(ContainerUtils.deleteContainer(context, "STEAM_440"))
        assertFalse(ContainerUtils.hasContainer(context, "STEAM_440"))
    }

    @Test
    fun appIdsNameTheStoreAndTheStoresId() {
        assertEquals(GameSource.CUSTOM_GAME, ContainerUtils.extractGameSourceFromContainerId("CUSTOM_GAME_12"))
        assertEquals(12, ContainerUtils.extractGameIdFromContainerId("CUSTOM_GAME_12"))
        // Only the number before the parenthesised suffix counts: "STEAM_440(2)" gives 440.
        assertEquals(440, ContainerUtils.extractGameIdFromContainerId("STEAM_440(2)"))
        assertEquals(GameSource.EPIC, ContainerUtils.extractGameSourceFromContainerId("EPIC_7"))
    }

    @Test
    fun drivesStringsSplitAtEachDriveLetter() {
        // Each drive letter with its colon opens a new pair, so "D:/sdcard/DownloadE:/data/games"
        // splits into D and E, each with its path.
        val drives = Container.drivesIterator("D:/sdcard/DownloadE:/data/games").map { it.toList() }
        assertEquals(listOf(listOf("D", "/sdcard/Download"), listOf("E", "/data/games")), drives)
    }
}
