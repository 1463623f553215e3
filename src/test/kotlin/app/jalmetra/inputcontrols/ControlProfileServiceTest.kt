/*
 * Checks how ControlProfileService copies a container's gyro, gesture and layout settings into a
 * profile kept by InputControlsManager and back again, one chosen section at a time. It also
 * checks that each section remembers which profile last filled it. A second test covers a
 * profile's export to a stream and its import back into the library. Both tests share one
 * Robolectric app context, one manager and one container whose folder is created under the app's
 * files directory.
 */
package app.jalmetra.inputcontrols

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PluviaApp
import app.jalmetra.data.GyroSettings
import app.jalmetra.data.TouchGestureConfig
import com.winlator.container.Container
import com.winlator.inputcontrols.InputControlsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

/** Sections between a game's controls and the library's profile files. */
@RunWith(RobolectricTestRunner::class)
class ControlProfileServiceTest {
    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private val manager = InputControlsManager(app)
    /**
     * The container's folder is made up front, so that saveTo and the profile service have
     * somewhere to write its settings.
     */
    private val container = Container("1", File(app.filesDir, "container").apply { mkdirs() })

    @Test
    fun onlyTheChosenSectionsMoveAndEachRemembersItsProfile() {
        // Sensitivity 2 is written to the container first, so updateFromCurrent has a non-default
        // gyro value to capture in the GYRO section.
        GyroSettings(mode = 3, sensitivity = 2f).saveTo(container)
        val saved = manager.createProfile("Saved")
        // The game's gestures were never set: the profile keeps the defaults for them.
        ControlProfileService.updateFromCurrent(app, container, manager, saved, ControlProfileSection.entries.toSet())
        // single() also asserts that saving the profile left exactly one profile on disk.
        val reread = manager.loadProfiles().single()
        assertEquals("{}", reread.sections[ControlProfileSection.TOUCH_GESTURES.name])
        assertEquals(2f, JSONObject(reread.sections[ControlProfileSection.GYRO.name]!!).getDouble("sensitivity").toFloat())

        val other = manager.createProfile("Other").apply {
            sections[ControlProfileSection.TOUCH_GESTURES.name] = """{"tapEnabled":false}"""
            sections[ControlProfileSection.GYRO.name] = "{}"
            manager.saveProfile(this)
        }
        // Only TOUCH_GESTURES is chosen, so the "{}" GYRO section of "Other" must not reset the
        // container's sensitivity of 2.
        ControlProfileService.applyProfile(app, container, manager, other, setOf(ControlProfileSection.TOUCH_GESTURES))
        assertEquals(false, TouchGestureConfig.of(container).tapEnabled)
        assertEquals(2f, GyroSettings.of(container).sensitivity)
        // updateFromCurrent marked every section with saved.id, and applyProfile then replaced
        // only the TOUCH_GESTURES source with other.id.
        assertEquals(
            mapOf(ControlProfileSection.TOUCH_GESTURES to other.id, ControlProfileSection.GYRO to saved.id, ControlProfileSection.LAYOUT to saved.id),
            ControlProfileService.appliedSources(container),
        )
    }

    @Test
    fun anExportHoldsTheChosenSectionsAndAnImportJoinsUnderANewId() {
        val profile = manager.createProfile("Mine").apply {
            sections[ControlProfileSection.TOUCH_GESTURES.name] = "{}"
            sections[ControlProfileSection.GYRO.name] = """{"mode":3}"""
            manager.saveProfile(this)
        }
        val out = ByteArrayOutputStream()
        // Only GYRO is named, so the exported data leaves out the profile's TOUCH_GESTURES
        // section.
        manager.exportProfile(profile, setOf(ControlProfileSection.GYRO.name), out)
        val imported = manager.importProfile(out.toByteArray().inputStream())
        // The import does not reuse the exported id; it takes the next one after the existing
        // profile, here profile.id + 1.
        assertEquals(profile.id + 1, imported.id)
        // The imported profile loads last, and its preview shows that GYRO is the only section it
        // carries.
        assertEquals(setOf(ControlProfileSection.GYRO), ControlProfilePreview.of(manager.loadProfiles().last()).sections)
        // A file that isn't a profile is left out of the library.
        manager.fileOf(imported).writeText("not json")
        // Only "Mine" still loads, so the unreadable file is skipped rather than failing the whole
        // load.
        assertEquals(listOf("Mine"), manager.loadProfiles().map { it.name })
    }
}
