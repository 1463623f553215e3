package app.jalmetra.xupermax

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.forgetFileProviderRoots
import app.jalmetra.PrefManager
import app.jalmetra.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.BackendStandIn

/** The import activity, opened from home's menu; its update: a newer release is offered, downloaded, checked and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class ImportActivityUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    @Before
    fun setUp() = forgetFileProviderRoots()

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty())

    private fun ActivityScenario<ImportActivity>.awaitText(text: String): Button {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            var found: Button? = null
            onActivity { activity ->
                val views = activity.window.decorView.all()
                if (views.any { it is TextView && it !is Button && it.text == text }) found = views.filterIsInstance<Button>().single()
            }
            found?.let { return it }
            check(System.currentTimeMillis() < deadline) { "\"$text\" never showed" }
            Thread.sleep(50)
        }
    }

    @Test
    fun aNewerReleaseDownloadsToTheInstallerAndADamagedOneIsRefused() {
        BackendStandIn.start().use { server ->
            PrefManager.apiBaseUrl = server.baseUrl
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000)
            val apk = ByteArray(300_000) { (it % 251).toByte() }
            server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk)

            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                scenario.awaitText(app.getString(R.string.update_available)).performClick()
                scenario.awaitText(app.getString(R.string.xupermax_update_installer))
                scenario.onActivity { assertEquals(100, it.progressBar.progress) }
            }
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals(apk.toList(), app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() }.toList())

            // A release whose download doesn't match its checksum is refused.
            server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk)
            ActivityScenario.launch(ImportActivity::class.java).use { scenario ->
                val download = scenario.awaitText(app.getString(R.string.update_available))
                server.appRelease = BackendStandIn.AppRelease(999, "9.9", apk.copyOf(299_999))
                download.performClick()
                scenario.awaitText(app.getString(R.string.xupermax_update_verify))
            }
        }
    }

    @Test
    fun homesMenuOpensIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription(app.getString(R.string.options)).performClick()
            compose.onNodeWithText(app.getString(R.string.home_menu_import)).performClick()
        }
        assertEquals(ImportActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
