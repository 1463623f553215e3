/*
 * Checks that PrefManager writes its settings where a later start reads them. The test sets values
 * of several kinds and reads the device id. It then runs PrefManager.init again on the same
 * application context, as a new process would, and expects every value back. Finally it clears two
 * of them and expects their empty states. The DrainMainLooper rule runs, after the test, what the
 * token's state flag queued on the main looper.
 */
package app.jalmetra

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.ui.enums.PaneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so the application's own start has already called PrefManager.init once
 * before the test body.
 */
@RunWith(RobolectricTestRunner::class)
class PrefManagerTest {
    /** The Discord token's flag is Compose state: what writing it queued on the main thread runs. */
    @get:Rule
    val drain = DrainMainLooper()

    @Test
    fun settingsSurviveARestartOfTheApp() {
        // The app has started once (PluviaApp.onCreate ran PrefManager.init).
        assertFalse(PrefManager.fexCodeMapUploadEnabled)
        // The settings below cover a boolean, an int, a string set, an enum, a token whose
        // presence is exposed as state, and a signed-in flag set through a method.
        PrefManager.fexCodeMapUploadEnabled = true
        PrefManager.saveBackupsToKeep = 5
        PrefManager.customGameManualFolders = setOf("/sdcard/Games")
        PrefManager.themedLibraryLayout = PaneType.GRID_CAPSULE
        PrefManager.discordRelayToken = "token"
        PrefManager.setJalmeTraSignedIn(true)
        // The id is read before the reload, so the check after init shows that the same id comes
        // back.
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

        // Clearing the layout goes back to PaneType.UNDECIDED. Setting the token to an empty
        // string counts as no token, so its presence flag drops to false.
        PrefManager.clearThemedLibraryLayout()
        PrefManager.discordRelayToken = ""
        assertEquals(PaneType.UNDECIDED, PrefManager.themedLibraryLayout)
        assertFalse(PrefManager.discordRelayTokenPresent.value)
    }
}
