/*
 * Runs the Amazon flow end to end through the UI against a local test server seeded with an
 * account and one two-file game, with disk stats registered for the games folder. The service is
 * created and the main screen launched, and the game's page must show an install dialog with sizes
 * and free space before the files are checked byte for byte. After an uninstall, the server is
 * switched to serving bad files, and a second install must fail, leave no file behind and keep the
 * game uninstalled.
 */
package app.jalmetra.service.amazon

import android.os.StatFs
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.tapWhenShown
import app.jalmetra.utils.StorageUtils
import app.jalmetra.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import standin.Amazon
import standin.BackendStandIn

/** An Amazon account's games join the library, and one installs from its page's dialog, against Amazon's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AmazonInstallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    fun theAccountsGameShowsUnderAmazonAndInstallsFromItsDialogByteForByteWhileABadFileFailsTheInstall() = BackendStandIn.start().use { server ->
        PrefManager.amazonApiBaseUrl = server.amazonApiUrl
        server.amazon.accountName = "amazon_player"
        // Bytes 0 to 39: forty bytes, which with the five of "waves" make the 45 the dialog must
        // show.
        val exe = ByteArray(40) { it.toByte() }
        server.amazon.games["amzn1.adg.product.tide"] = Amazon.Game("Tide Runner", mapOf("tide.exe" to exe, "data/level1.dat" to "waves".toByteArray()))
        val gamesPath = AmazonConstants.defaultAmazonGamesPath(app)
        // Gives StatFs a size for the games path; the expected free space below is read back
        // through StatFs rather than computed, so it matches whatever the shadow reports.
        ShadowStatFs.registerStats(gamesPath, 1000, 1000, 1000)
        try {
            // Built through Robolectric so the service's onCreate runs before the library is
            // shown.
            Robolectric.buildService(AmazonService::class.java).create()
            ActivityScenario.launch(MainActivity::class.java).use {
                // Under the Amazon tab (the tab before Local, the last), the account's game.
                compose.waitForText("Tide Runner")
                repeat(2) { compose.onNodeWithContentDescription(app.getString(R.string.library_previous_tab)).performClick() }
                // The card is tapped again while the carousel moves under the tap, until the game's page shows.
                compose.waitUntil(20_000) {
                    // runCatching swallows the failure when the card can't be found or tapped
                    // mid-scroll, so the wait just tries again until an Install node exists.
                    runCatching { compose.onNodeWithText("Tide Runner").performClick() }
                    compose.onAllNodesWithText(app.getString(R.string.install)).fetchSemanticsNodes().isNotEmpty()
                }
                // The install dialog gives the download and install sizes and the free space.
                compose.onNodeWithText(app.getString(R.string.install)).performClick()
                // 40 + 5 = 45 bytes, used for both the download and the install size.
                val size = StorageUtils.formatBinarySize(45)
                compose.waitForText(app.getString(R.string.steam_install_space, size, size, StorageUtils.formatBinarySize(StatFs(gamesPath).availableBytes)))
                // With the dialog open, two nodes read Install; the last one is the dialog's
                // confirm.
                compose.onAllNodesWithText(app.getString(R.string.install)).onLast().performClick()
                compose.waitForText(app.getString(R.string.uninstall))
                val dir = File(gamesPath, "Tide Runner")
                // Compared as lists because assertEquals on two arrays compares references, not
                // contents.
                assertEquals(exe.toList(), dir.resolve("tide.exe").readBytes().toList())
                assertEquals("waves", dir.resolve("data/level1.dat").readText())

                // Uninstall removes the files; a file that doesn't match its hash fails the install, which says so.
                compose.tapWhenShown(app.getString(R.string.uninstall))
                compose.waitForText(app.getString(R.string.install))
                assertFalse(dir.exists())
                // Switched on only after the clean install and uninstall, so only the second
                // install gets bad bytes.
                server.amazon.corruptFiles = true
                compose.tapWhenShown(app.getString(R.string.install))
                compose.waitForText(app.getString(R.string.steam_install_space, size, size, StorageUtils.formatBinarySize(StatFs(gamesPath).availableBytes)))
                compose.onAllNodesWithText(app.getString(R.string.install)).onLast().performClick()
                compose.waitForText(app.getString(R.string.contents_install_failed, "tide.exe failed its check"))
                assertFalse(dir.resolve("tide.exe").exists())
                // !! fails the test outright if the service no longer knows the game.
                assertFalse(AmazonService.getAmazonGameOf("amzn1.adg.product.tide")!!.isInstalled)
            }
        } finally {
            // The token is held on AmazonService itself and outlives the test, so it is reset even
            // when an assertion fails.
            AmazonService.accessToken = null
        }
    }
}
