/*
 * Starts EaSteamLinkGate.open in a coroutine and checks that it stays suspended until the page it
 * opened is closed, then yields true.
 */
package app.jalmetra.service.ea

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.R
import app.jalmetra.ui.screen.auth.EaSteamLinkActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The EA Steam-link page opens from its gate and, once closed, hands back to the step that waits on it. */
@RunWith(RobolectricTestRunner::class)
class EaSteamLinkGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun closingThePageReleasesItsOpener() {
        // UNDISPATCHED runs open on the test thread up to its first suspension, so the page's
        // intent has already been started by the time the next line looks for it.
        val opened = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { EaSteamLinkGate.open(app) }
        val page = shadowOf(app).nextStartedActivity
        assertEquals(EaSteamLinkActivity::class.java.name, page.component!!.className)
        // The recorded intent itself is launched, so the page gets exactly what open sent.
        ActivityScenario.launch<EaSteamLinkActivity>(page).use {
            compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
            // await returns what open resumed with after the close tap, which must be true.
            assertTrue(runBlocking { opened.await() })
        }
    }
}
