package app.jalmetra.utils

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.awaitSessionEnd
import app.jalmetra.tapWhenShown
import app.jalmetra.waitForText
import com.winlator.core.WineRegistryEditor
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.BackendStandIn

/** A game's launch takes its redistributables into its container: the Visual C++ runtime from its own installers, and PhysX. */
@RunWith(RobolectricTestRunner::class)
class RedistLaunchTest {
    /**
     * An empty rule, because the test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var server: BackendStandIn

    @Before
    fun start() {
        server = BackendStandIn.start()
        PrefManager.apiBaseUrl = server.baseUrl
    }

    @After
    fun stop() = server.close()

    /**
     * Every runtime DLL reports the same version as its installer, the version the registry check
     * below expects.
     */
    private fun runtimeDll(machine: Int, name: String) =
        peFile(machine, "14.40.33810.0", mapOf("OriginalFilename" to name, "ProductName" to "Microsoft Visual C++"))

    private fun vcInstaller(vararg dlls: Pair<String, ByteArray>) =
        peFile(PeVersionReader.MACHINE_I386, "14.40.33810.0", mapOf("ProductName" to "Microsoft Visual C++ 2015-2022 Redistributable"), cabinet(*dlls))

    @Test
    // In a language whose digits aren't ASCII, as the registry's version still has them.
    @Config(qualifiers = "mr")
    fun playPlacesTheRuntimeFromTheGamesInstallersAndRegistersPhysX() {
        // The folder sits under the managed root so that CustomGameScanner finds it as a game.
        val folder = File(CustomGameScanner.managedRoot(app), "Redist Quest")
        File(folder, "rq.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        val x64 = runtimeDll(PeVersionReader.MACHINE_AMD64, "vcruntime140.dll")
        val x86 = runtimeDll(PeVersionReader.MACHINE_I386, "vcruntime140.dll")
        val vcredist = File(folder, "_CommonRedist/vcredist/2019").apply { mkdirs() }
        File(vcredist, "VC_redist.x64.exe").writeBytes(vcInstaller("vcruntime140.dll" to x64))
        File(vcredist, "VC_redist.x86.exe").writeBytes(vcInstaller("vcruntime140.dll" to x86))
        File(folder, "_CommonRedist/PhysX").apply { mkdirs() }.resolve("PhysX-9.19.0218-SystemSoftware.msi").writeText("msi")
        // single() fails unless the scan finds exactly this one game.
        val appId = CustomGameScanner.scan(app).single().appId

        // The game must launch far enough for its exe name to show, and the session must end,
        // before the container is read.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tapWhenShown("Redist Quest")
            // The play button is tapped once the game's page shows it.
            compose.tapWhenShown(app.getString(R.string.play))
            compose.waitForText("rq.exe")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(app.getString(R.string.exit_game)).performScrollTo().performClick()
            compose.awaitSessionEnd()
        }
        val container = ContainerUtils.getContainer(app, appId)
        // The message is the component list itself, so a failure shows what was there.
        assertTrue(container.winComponents, container.winComponents.split(',').containsAll(listOf("vcrun2022=1", "physx=1")))
        val windows = File(container.rootDir, ".wine/drive_c/windows")
        // The x64 DLL lands in system32 and the x86 one in syswow64, each identical to what its
        // installer's cabinet holds.
        assertArrayEquals(x64, File(windows, "system32/vcruntime140.dll").readBytes())
        assertArrayEquals(x86, File(windows, "syswow64/vcruntime140.dll").readBytes())
        WineRegistryEditor(File(container.rootDir, ".wine/system.reg")).use { reg ->
            assertEquals("v14.40.33810.00", reg.getStringValue("Software\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64", "Version"))
            // Under the mr locale the version from "14.40.33810.0" still reads "v14.40.33810.00"
            // in ASCII digits, and PhysX's hardware selection reads GPU.
            assertEquals("GPU", reg.getStringValue("Software\\Wow6432Node\\AGEIA Technologies", "HwSelection"))
        }
    }
}
