/*
 * Raises the Optimize card app-wide by setting `OptimizeController.cardRequest`, and follows its
 * membership offer to the Pro plan. The checkout link must appear as a QR node whose content
 * description holds the server's checkout URL. The server is created with the test instance,
 * before the Android compose rule launches `MainActivity`, so the app talks to it from the start.
 * Closing the dialog must leave the plans request cleared and the account still unpaid.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn

/** "See plans" opens the plans; a plan chosen shows its checkout as a QR code, and the account stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class SupportUpgradeDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val server = BackendStandIn.start().also { PrefManager.apiBaseUrl = it.baseUrl }

    @After
    fun stop() = server.close()

    @Test
    fun seePlansOpensThePlansAndAChosenPlansCheckoutShowsAsAQrCode() {
        // An Optimize trial's next step needs a plan: its card offers the membership.
        OptimizeController.cardRequest.value = OptimizeController.CardRequest("CUSTOM_GAME_1", OptimizeCard(OptimizeCard.ENTITLEMENT, 0, "Quest"), null)
        compose.onNodeWithText(compose.activity.getString(R.string.optimize_see_membership)).performClick()
        compose.onNodeWithText(compose.activity.getString(R.string.jalmetra_account_plan_pro)).performClick()
        // The QR code shows only as a node whose content description holds the checkout URL, so
        // the wait matches that description against the server's `/checkout/` path.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("${server.baseUrl}/checkout/", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(compose.activity.getString(R.string.close)).performClick()
        compose.waitForIdle()
        // Closing clears the app-wide plans request, so other screens do not reopen the plans.
        assertFalse(Membership.plansRequested.value)
        assertFalse(Membership.isMember)
    }
}
