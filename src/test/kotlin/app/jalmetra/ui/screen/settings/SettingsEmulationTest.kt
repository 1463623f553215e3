/*
 * Tests Settings › Emulation through its dialogs. The activity rule starts MainActivity for each
 * test. open walks from the settings icon to a titled entry, and inDialog narrows text lookups to
 * dialog content. Presets are checked across an activity recreation and in the file they are saved
 * to. The default config is checked on a container fetched afterwards. Content packages are built
 * as xz-compressed tars and handed back through a faked document pick.
 */
package app.jalmetra.ui.screen.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.ui.component.dialog.BOX64_PRESETS_FILE
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.waitForText
import com.winlator.contents.ContentsManager
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Settings › Emulation: presets, the default container config and the content packages. */
@RunWith(RobolectricTestRunner::class)
class SettingsEmulationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so that after recreate() it returns the new activity rather than the first one.
     */
    private val app get() = compose.activity

    private fun open(title: Int) {
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        compose.onNodeWithText(app.getString(title)).performScrollTo().performClick()
    }

    /**
     * Dialog text can also appear in the screen behind the dialog; requiring a dialog ancestor
     * avoids matching there.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Fills the Add form's Name and Variables fields, found by their labels, and saves. Callers
     * need the presets dialog open first.
     */
    private fun addPreset(name: String, vars: String) {
        inDialog("Add").performClick()
        compose.onNode(hasText("Name") and hasAnyAncestor(isDialog())).performTextInput(name)
        compose.onNode(hasText("Variables (NAME=value …)") and hasAnyAncestor(isDialog())).performTextInput(vars)
        inDialog(app.getString(R.string.save)).performClick()
    }

    @Test
    fun presetsAddedAreListedAgainAfterARestart() {
        open(R.string.settings_emulation_box64_presets_title)
        addPreset("Smooth", "BOX64_DYNAREC_BIGBLOCK=3")
        inDialog(app.getString(R.string.cancel)).performClick()
        compose.onNodeWithText(app.getString(R.string.settings_emulation_fexcore_presets_title)).performScrollTo().performClick()
        addPreset("Mine", "FEX_MULTIBLOCK=0")
        // Recreating the activity checks that the saved presets are read back in. The FEX dialog
        // is still open afterwards, showing its saved variables, and the next step cancels it.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("FEX_MULTIBLOCK=0").assertExists()
        inDialog(app.getString(R.string.cancel)).performClick()
        compose.onNodeWithText(app.getString(R.string.settings_emulation_box64_presets_title)).performScrollTo().performClick()
        compose.onNodeWithText("BOX64_DYNAREC_BIGBLOCK=3").performClick()
        inDialog(app.getString(R.string.delete)).performClick()
        // Deleting the only Box64 preset leaves an empty JSON object in the presets file.
        assertEquals("{}", File(app.filesDir, BOX64_PRESETS_FILE).readText())
    }

    @Test
    fun turningCodeMapSharingOffTurnsTheCodeCachesOff() {
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        compose.onNodeWithText(app.getString(R.string.fexcode_map_upload_title)).performScrollTo().performClick()
        // The first tap turns code map sharing on; only then is the code cache option tapped on,
        // which the assertion confirms.
        compose.onNodeWithText(app.getString(R.string.fexcode_cache_use_title)).performScrollTo().performClick()
        assertTrue(PrefManager.fexCodeCacheUseEnabled)
        compose.onNodeWithText(app.getString(R.string.fexcode_map_upload_title)).performScrollTo().performClick()
        // Turning sharing back off also clears the cache-use preference.
        assertFalse(PrefManager.fexCodeCacheUseEnabled)
    }

    @Test
    fun theDefaultContainerConfigSavedIsWhatANewContainerGets() {
        open(R.string.settings_emulation_default_config_dialog_title)
        // The dialog shows the current wrapper, dxvk. Tapping it opens a popup menu where vkd3d is
        // picked.
        inDialog("dxvk").performClick()
        compose.onNode(hasText("vkd3d") and hasAnyAncestor(isPopup())).performClick()
        inDialog(app.getString(R.string.save)).performClick()
        // The config saved as default is what CUSTOM_GAME_7's container data carries when fetched
        // after the save.
        assertEquals("vkd3d", ContainerUtils.toContainerData(ContainerUtils.getContainer(app, "CUSTOM_GAME_7")).dxwrapper)
    }

    /**
     * Writes each path and text pair as a tar entry, xz-compressed, into a cache file of the given
     * name.
     */
    private fun contentPackage(name: String, vararg entries: Pair<String, String>) = File(app.cacheDir, name).also { file ->
        TarArchiveOutputStream(XZCompressorOutputStream(file.outputStream())).use { tar ->
            entries.forEach { (path, text) ->
                val bytes = text.toByteArray()
                // A tar header records the entry size before its bytes, so the size must be set
                // before write().
                tar.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
    }

    /**
     * Taps Install inside the dialog, takes the pick request the activity recorded, and answers it
     * with the given file's URI.
     */
    private fun pick(file: File) {
        inDialog(app.getString(R.string.install)).performClick()
        val request = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aContentPackagePickedFromAFileInstallsAndABrokenOneIsRefused() {
        open(R.string.settings_emulation_content_manager_title)
        // Plain text is no tar, so installation fails with the bad-tar error.
        pick(File(app.cacheDir, "notes.wcp").apply { writeText("not a package") })
        compose.waitForText(app.getString(R.string.contents_error_badtar))
        // ${'$'} writes a literal dollar sign, so the target reads ${system32}/d3d11.dll.
        val profile = """{"type": "DXVK", "versionName": "2.4", "versionCode": 1, "description": "DXVK 2.4", "files": [{"source": "x64/d3d11.dll", "target": "${'$'}{system32}/d3d11.dll"}]}"""
        // The profile names x64/d3d11.dll, but this package lacks it, so the missing-files error
        // shows.
        pick(contentPackage("dxvk.wcp", "profile.json" to profile))
        compose.waitForText(app.getString(R.string.contents_error_missingfiles))
        pick(contentPackage("dxvk.wcp", "profile.json" to profile, "x64/d3d11.dll" to "MZ"))
        // The review shows the profile's description before anything is installed.
        compose.waitForText("DXVK 2.4")
        inDialog(app.getString(R.string.contents_review_confirm)).performClick()
        // A DXVK profile with versionName 2.4 is installed as entry dxvk-2.4.
        compose.waitForText(app.getString(R.string.contents_install_success, "dxvk-2.4"))
        compose.onNodeWithText("dxvk-2.4").assertExists()
        // Found under the name that a known config or a support suggestion asks for it by.
        assertEquals("MZ", File(ContentsManager.getInstallDir(app, ContentsManager(app).getProfileByEntryName("dxvk-2.4")!!), "x64/d3d11.dll").readText())
    }
}
