package app.jalmetra

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.ui.screen.auth.StoreSignInActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

fun webViews(view: View): List<WebView> =
    listOfNotNull(view as? WebView) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } } ?: emptyList())

fun findWebView(view: View): WebView? = webViews(view).firstOrNull()

/**
 * Waits for a launch to open its store's sign-in page ([StoreSignInActivity]), shows it, and hands [block] its WebView
 * once the sign-in address has loaded, as the device's browser would; [block] hands in where the page went, or closes it.
 */
fun ComposeTestRule.onSignInPage(block: (WebView) -> Unit) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    var page: Intent? = null
    waitUntil(20_000) { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == StoreSignInActivity::class.java.name }?.also { page = it } != null }
    ActivityScenario.launch<StoreSignInActivity>(page!!).use { scenario ->
        var activity: StoreSignInActivity? = null
        scenario.onActivity { activity = it }
        var webView: WebView? = null
        waitUntil(10_000) {
            webView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::findWebView)?.takeIf { shadowOf(it).lastLoadedUrl != null }
            webView != null
        }
        block(webView!!)
        // The page closes itself once it has handed back what it stored.
        waitUntil(20_000) { ShadowLooper.idleMainLooper(); activity!!.isFinishing }
    }
}
