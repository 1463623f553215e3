package app.jalmetra.inputcontrols

import android.content.Context
import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import app.jalmetra.data.TouchGestureConfig
import com.winlator.container.Container
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import org.json.JSONObject

/** The parts of a game's controls that a profile holds, each kept in the container under [extra]. */
enum class ControlProfileSection(val extra: String, val title: Int) {
    TOUCH_GESTURES(TouchGestureConfig.EXTRA, R.string.touch_gestures_title),
    GYRO(GyroSettings.EXTRA, R.string.gyro_title),

    /** The on-screen controls: `{"elements": [...]}` as [com.winlator.inputcontrols.ControlElement] reads them. */
    LAYOUT("controlsLayout", R.string.control_profile_section_layout),
}

/** What a profile holds, as the library shows it. */
data class ControlProfilePreview(val sections: Set<ControlProfileSection>) {
    companion object {
        fun of(profile: ControlsProfile) = ControlProfilePreview(ControlProfileSection.entries.filter { it.name in profile.sections }.toSet())
    }
}

/** Moves sections between a game's controls (its container) and the library's profiles. */
object ControlProfileService {
    private const val SOURCES_EXTRA = "controlProfileSources"

    /** Gives [container] [profile]'s [sections] and remembers where they came from. */
    fun applyProfile(context: Context, container: Container, manager: InputControlsManager, profile: ControlsProfile, sections: Set<ControlProfileSection>): ControlsProfile {
        sections.forEach { section -> profile.sections[section.name]?.let { container.putExtra(section.extra, it) } }
        recordSources(container, sections, profile)
        return profile
    }

    /** Stores [container]'s current [sections] in [profile]. */
    fun updateFromCurrent(context: Context, container: Container, manager: InputControlsManager, profile: ControlsProfile, sections: Set<ControlProfileSection>): ControlsProfile {
        sections.forEach { profile.sections[it.name] = container.getExtra(it.extra).ifEmpty { "{}" } }
        manager.saveProfile(profile)
        recordSources(container, sections, profile)
        return profile
    }

    /** Which profile each of [container]'s sections came from. */
    fun appliedSources(container: Container): Map<ControlProfileSection, Int> {
        val json = runCatching { JSONObject(container.getExtra(SOURCES_EXTRA, "{}")) }.getOrDefault(JSONObject())
        return ControlProfileSection.entries.filter { json.has(it.name) }.associateWith { json.getInt(it.name) }
    }

    private fun recordSources(container: Container, sections: Set<ControlProfileSection>, profile: ControlsProfile) {
        val sources = appliedSources(container) + sections.associateWith { profile.id }
        container.putExtra(SOURCES_EXTRA, JSONObject(sources.mapKeys { it.key.name }).toString())
        container.saveData()
    }
}
