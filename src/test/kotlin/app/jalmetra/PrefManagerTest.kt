package app.jalmetra

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.ui.enums.PaneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrefManagerTest {
    @Test
    fun settingsSurviveARestartOfTheApp() {
        // The app has started once (PluviaApp.onCreate ran PrefManager.init).
        assertFalse(PrefManager.fexCodeMapUploadEnabled)
        PrefManager.fexCodeMapUploadEnabled = true
        PrefManager.saveBackupsToKeep = 5
        PrefManager.customGameManualFolders = setOf("/sdcard/Games")
        PrefManager.themedLibraryLayout = PaneType.GRID_CAPSULE
        PrefManager.discordRelayToken = "token"
        PrefManager.setJalmeTraSignedIn(true)
        val deviceId = PrefManager.optimizeDeviceId

        // A new process reads the same file when it starts.
        PrefManager.init(ApplicationProvider.getApplicationContext<Context>())
        assertTrue(PrefManager.fexCodeMapUploadEnabled)
        assertEquals(5, PrefManager.saveBackupsToKeep)
        assertEquals(setOf("/sdcard/Games"), PrefManager.customGameManualFolders)
        assertEquals(PaneType.GRID_CAPSULE, PrefManager.themedLibraryLayout)
        assertTrue(PrefManager.discordRelayTokenPresent.value)
        assertTrue(PrefManager.jalmeTraSignedIn.value)
        assertEquals(deviceId, PrefManager.optimizeDeviceId)

        PrefManager.clearThemedLibraryLayout()
        PrefManager.discordRelayToken = ""
        assertEquals(PaneType.UNDECIDED, PrefManager.themedLibraryLayout)
        assertFalse(PrefManager.discordRelayTokenPresent.value)
        // The token's flag is Compose state: let the main thread apply what writing it queued, as
        // the app's would, or the test's end drops that and later Compose tests never get idle.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
