/*
 * Launches the main activity with a view intent to the Epic redirect URI carrying a code, the way
 * a browser returns after sign-in, with the auth endpoint pointed at the test server. Once the
 * success title shows, the stored credentials must hold the server's account id. Deleting the
 * encrypted credentials file must make the same read fail.
 */
package app.jalmetra.service.epic

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import java.io.File

/** Epic's sign-in page redirects to the app with a code; the account is then signed in, and stays so. */
@RunWith(RobolectricTestRunner::class)
class EpicSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Test
    fun theRedirectSignsInAndTheSignInIsKept() {
        BackendStandIn.start().use { server ->
            PrefManager.epicAuthBaseUrl = server.epicAuthUrl
            // setClass sends the intent straight to MainActivity instead of leaving it to intent
            // resolution.
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("${EpicConstants.EPIC_REDIRECT_URI}?code=f00d"))
                .setClass(app, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(redirect).use {
                compose.waitForText(app.getString(R.string.epic_login_success_title))
            }
            // getStoredCredentials returns a Result; getOrThrow rethrows its failure, so a missing
            // sign-in fails here with its cause.
            assertEquals(server.epicAuth.accountId, runBlocking { EpicAuthManager.getStoredCredentials(app) }.getOrThrow().accountId)
            // Signed out when the stored sign-in is gone.
            File(app.filesDir, "epic_credentials.enc").delete()
            assertTrue(runBlocking { EpicAuthManager.getStoredCredentials(app) }.isFailure)
        }
    }
}
