/*
 * Tests signing out of three store accounts from Settings. The accounts are seeded before launch:
 * two as sealed credential JSON files, the Ubisoft one through its auth manager, plus a session
 * file placed in a container's drive. Each tile is tapped by the account's shown name. The test
 * then checks that the tiles read disconnected, that the stored credentials are gone, and that the
 * placed session file was removed.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.Crypto
import app.jalmetra.MainActivity
import app.jalmetra.R
import app.jalmetra.service.ubisoft.UbisoftAuthManager
import app.jalmetra.service.ubisoft.UbisoftCredentials
import app.jalmetra.utils.ContainerUtils
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Settings › Accounts: each stored store account shows by name and its tile signs it out. */
@RunWith(RobolectricTestRunner::class)
class SettingsAccountsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eachAccountShownIsSignedOutFromItsTile() {
        Crypto.writeSealedJson(File(app.filesDir, "ea_credentials.enc"), JSONObject().put("user_id", "1001").put("display_name", "Ea Player"))
        Crypto.writeSealedJson(File(app.filesDir, "rockstar_credentials.enc"), JSONObject().put("sc_auth_token", "t").put("nickname", "Star Player"))
        // The expiry is an hour (3,600,000 ms) past now.
        UbisoftAuthManager.store(app, UbisoftCredentials("ticket", "session", System.currentTimeMillis() + 3_600_000, "u1", "p1", "Ubi Player"))
        // A session file inside CUSTOM_GAME_7's Wine drive. Signing out of Ubisoft is expected to
        // delete it.
        val placed = File(ContainerUtils.getContainer(app, "CUSTOM_GAME_7").rootDir, ".wine/drive_c/ProgramData/JalmeTra/ubihost/session.json")
        placed.parentFile!!.mkdirs()
        placed.writeText("{}")

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
            // performScrollTo first, since the tiles can lie below the visible part of the
            // settings list.
            for (name in listOf("Ea Player", "Star Player", "Ubi Player")) compose.onNodeWithText(name).performScrollTo().performClick()
            for (title in listOf(R.string.settings_accounts_ea_disconnected, R.string.settings_accounts_rockstar_disconnected, R.string.settings_accounts_ubisoft_disconnected)) {
                compose.onNodeWithText(app.getString(title)).assertExists()
            }
            // Idling the main looper inside the wait runs any work the sign-out posted there,
            // until the session file is gone or 5 seconds pass.
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); !placed.exists() }
        }
        assertNull(UbisoftAuthManager.load(app))
        // Both sealed credential files must be deleted, not just emptied.
        assertFalse(File(app.filesDir, "ea_credentials.enc").exists() || File(app.filesDir, "rockstar_credentials.enc").exists())
    }
}
