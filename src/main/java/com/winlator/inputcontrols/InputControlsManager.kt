package com.winlator.inputcontrols

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** The library of control profiles: one file (`controls-<id>.icp`, JSON) each, in the app's files. */
class InputControlsManager(context: Context) {
    private val dir = File(context.filesDir, "inputcontrols/profiles")

    fun fileOf(profile: ControlsProfile) = File(dir, "controls-${profile.id}.icp")

    /** The profiles, oldest first; a file that can't be read is left out. */
    fun loadProfiles(): List<ControlsProfile> =
        (dir.listFiles { f -> f.name.endsWith(".icp") } ?: emptyArray())
            .mapNotNull { runCatching { ControlsProfile.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedBy { it.id }

    private fun nextId() = (loadProfiles().maxOfOrNull { it.id } ?: 0) + 1

    fun saveProfile(profile: ControlsProfile) {
        dir.mkdirs()
        fileOf(profile).writeText(profile.toJson().toString())
    }

    fun createProfile(name: String) = ControlsProfile(nextId(), name).also(::saveProfile)

    fun duplicateProfile(profile: ControlsProfile) = ControlsProfile(nextId(), "${profile.name} (copy)").also {
        it.sections.putAll(profile.sections)
        saveProfile(it)
    }

    fun renameProfile(profile: ControlsProfile, name: String) {
        profile.name = name
        saveProfile(profile)
    }

    fun deleteProfile(profile: ControlsProfile) {
        fileOf(profile).delete()
    }

    /** A profile another device exported, added to the library under a new id. */
    fun importProfile(input: InputStream) =
        ControlsProfile.fromJson(JSONObject(input.bufferedReader().readText()), nextId()).also(::saveProfile)

    /** Writes [profile] with only [sections] to [output]. */
    fun exportProfile(profile: ControlsProfile, sections: Set<String>, output: OutputStream) =
        output.write(profile.toJson(sections).toString(2).toByteArray())
}
