package app.jalmetra.service.ubisoft

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.awaitSessionEnd
import app.jalmetra.onSignInPage
import app.jalmetra.service.SteamService
import app.jalmetra.tapWhenShown
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.waitForSnackbar
import app.jalmetra.waitForText
import com.winlator.xenvironment.components.BionicProgramLauncherComponent
import java.io.File
import java.net.ProxySelector
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import standin.Steam

/** Play on a Ubisoft title's Steam page, in a container that launches through Steam, readies Ubisoft's launcher in the prefix first. */
@RunWith(RobolectricTestRunner::class)
class UbisoftLaunchTest {
    /**
     * An empty rule, because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()

    /** "Harbor Lights" (app 4100), a Ubisoft title (its loader DLL beside the game), installed from its page, which stays open. */
    private fun withHarborLights(block: BackendStandIn.(ActivityScenario<MainActivity>) -> Unit) = BackendStandIn.start().use { server ->
        PrefManager.steamApiBaseUrl = server.steamApiUrl
        PrefManager.fileHostBaseUrl = server.fileHostUrl
        server.steam.accountName = "harbor_player"
        server.steam.apps[4100] = Steam.App(4100, "Harbor Lights", listOf(Steam.Depot(4101, mapOf("public" to 41L))))
        // Only the names matter here: the game executable (bytes 0 through 20) and the loader DLL
        // next to it (8 zero bytes).
        server.steam.manifests[41] = mapOf("harbor.exe" to ByteArray(21) { it.toByte() }, "upc_r2_loader64.dll" to ByteArray(8))
        server.steam.packages[91] = listOf(4100)
        UbisoftAuthManager.store(app, UbisoftCredentials(server.ubisoft.ticket, "ubi-session", System.currentTimeMillis() + 3_600_000,
            "ubi-user", server.ubisoft.profileId, "Ubi Player"))
        // finally runs even when the body fails, so a stored account or Steam sign-in does not
        // carry into the next test.
        try {
            Robolectric.buildService(SteamService::class.java).create()
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
                // Waits up to 20 s for the app info's ufs to load before it looks for the title.
                compose.waitUntil(20_000) { SteamService.getAppInfoOf(4100)?.ufs != null }
                val deadline = System.currentTimeMillis() + 20_000
                // performClick throws while the node is absent, so this retries every 100 ms until
                // the 20 s deadline fails the check.
                while (runCatching { compose.onNodeWithText("Harbor Lights").performClick() }.isFailure) {
                    check(System.currentTimeMillis() < deadline) { "home never showed Harbor Lights" }
                    Thread.sleep(100)
                }
                compose.tapWhenShown(app.getString(R.string.install))
                // The Uninstall button shows once the install has finished.
                compose.waitForText(app.getString(R.string.uninstall))
                // saveData persists the headless Steam flag, so Play launches through Steam.
                ContainerUtils.getContainer(app, "STEAM_4100").apply { isLaunchHeadlessSteam = true; saveData() }
                server.block(it)
            }
        } finally {
            UbisoftAuthManager.logout(app)
            SteamService.userSteamId = null
            SteamService.refreshToken = null
        }
    }

    private fun exitGame(scenario: ActivityScenario<MainActivity>) {
        // Back opens the in-game menu; Exit Game is triggered through its OnClick semantics
        // action, and the test waits for the session to end.
        scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(app.getString(R.string.exit_game)).performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitSessionEnd()
    }

    @Test
    fun theLauncherRuntimeFromUbisoftsInstallerTheHelperAndTheAccountsSessionAreInThePrefixBeforeTheGameStarts() = withHarborLights { scenario ->
        compose.tapWhenShown(app.getString(R.string.play))
        compose.waitForText("harbor.exe")
        val driveC = File(ContainerUtils.getContainer(app, "STEAM_4100").rootDir, ".wine/drive_c")
        val launcher = File(driveC, "Program Files (x86)/Ubisoft/Ubisoft Game Launcher")
        // Every runtime file is parsed as a PE image, and its machine field must match the value
        // listed for it.
        for ((name, machine) in UbisoftRuntime.FILES) {
            val image = PeImage.parse(File(launcher, name).readBytes())
            assertEquals(name, machine, image.machine)
        }
        assertTrue(File(launcher, "upc.exe").isFile)
        assertTrue(File(launcher, "ubihost.properties").readText().contains("ubi.installer.url="))
        val session = JSONObject(File(driveC, "ProgramData/JalmeTra/ubihost/session.json").readText())
        assertEquals(ubisoft.ticket, session.getString("ticket"))
        assertEquals(4100, session.getInt("steamAppId"))
        // The Steam account signed in.
        assertEquals(steam.steamId.toString(), session.getString("steamId"))
        exitGame(scenario)
    }

    @Test
    fun withoutAStoredAccountTheLaunchOpensUbisoftsSignInPageAndGoesOnOnceSignedInTheRuntimeTakenFromAnInstallerServedWhole() = withHarborLights { scenario ->
        ubisoft.servesRanges = false
        UbisoftAuthManager.logout(app)
        // Records the run count, so the check below looks only at runs made after this point.
        val runs = BionicProgramLauncherComponent.runs().size
        // The sign-in page closed without an account ends the launch.
        compose.tapWhenShown(app.getString(R.string.play))
        // Closes the sign-in dialog through its Close button, found inside the dialog.
        compose.onSignInPage { compose.onNode(hasContentDescription(app.getString(R.string.close)) and hasAnyAncestor(isDialog())).performClick() }
        compose.waitForSnackbar(app.getString(R.string.ubisoft_login_failed))
        compose.awaitSessionEnd()
        // No run started after the recorded count may have harbor.exe in its command.
        assertTrue(BionicProgramLauncherComponent.runs().drop(runs).none { "harbor.exe" in it.command })

        // Signed in: the page reaches its signed-in address, whose local storage the device hands in.
        compose.tapWhenShown(app.getString(R.string.play))
        compose.onSignInPage { page ->
            shadowOf(page).webViewClient.onPageFinished(page, Uri.parse(shadowOf(page).lastLoadedUrl).getQueryParameter("nextUrl")!!)
            shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(ubisoft.signedInStorage())
        }
        compose.waitForText("harbor.exe")
        val session = JSONObject(File(ContainerUtils.getContainer(app, "STEAM_4100").rootDir, ".wine/drive_c/ProgramData/JalmeTra/ubihost/session.json").readText())
        assertEquals(ubisoft.ticket, session.getString("ticket"))
        // The installer was downloaded whole instead, its runtime kept, and the download dropped.
        assertTrue(UbisoftRuntime.isCached(app.filesDir))
        // The partial download file is gone once the runtime is cached.
        assertFalse(File(app.filesDir, "ubisoft/ubisoft-installer.part").exists())
        exitGame(scenario)
        // Closes the game page and opens Settings, where the signed-in account's name "Ubi Player"
        // must show.
        compose.onNodeWithContentDescription(app.getString(R.string.close)).performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        compose.onNodeWithText("Ubi Player").performScrollTo().assertExists()
    }

    @Test
    fun aSaveChangedInTheSessionIsPushedToUbisoftsCloudAtExitOverTheOnePulledBeforeTheGameStarted() = withHarborLights { scenario ->
        ubisoft.owned[1771L] = 4100
        ubisoft.save(1771, 1, "chapter one".toByteArray())
        ubisoft.startCloud()
        PrefManager.ubisoftCloudSaveUploads = true
        // This device trusts the stand-in's certificate (its CA store, the default TLS and host name checks) and
        // reaches localhost's port 443 through the stand-in's proxy.
        val trust = File(app.cacheDir, "trust.p12")
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("standin", ubisoft.certificate.certificate) }
        trust.outputStream().use { store.store(it, "trust".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "trust")
        // The default SSL context trusts that certificate, and OkHttp's verifier checks host
        // names.
        SSLContext.setDefault(HandshakeCertificates.Builder().addTrustedCertificate(ubisoft.certificate.certificate).build().sslContext())
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier)
        // The current proxy selector is kept so the finally block can restore it.
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(ubisoft.cloudProxy)
        try {
            compose.tapWhenShown(app.getString(R.string.play))
            compose.waitForText("harbor.exe")
            val save = File(ContainerUtils.getContainer(app, "STEAM_4100").rootDir, ".wine/drive_c/users/xuser/Saved Games/Ubisoft/ubi-user/1771/1.save")
            // The first 16 bytes are dropped before the text is compared.
            assertEquals("chapter one", save.readBytes().drop(16).toByteArray().decodeToString())
            // The game saves over it.
            save.writeBytes(ByteArray(16) + "chapter two".toByteArray())
            exitGame(scenario)
            // Exiting pushed the new save over the cloud copy.
            assertEquals("chapter two", ubisoft.saved(1771, 1)?.decodeToString())
        } finally {
            // Restores the proxy and clears the trust store properties so later tests start
            // without them.
            ProxySelector.setDefault(proxies)
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
