package com.winlator.inputcontrols

import org.json.JSONObject

/**
 * A control profile of the library: its name and the control settings it holds, each section as
 * the JSON its settings keep. [InputControlsManager] keeps it as a file.
 */
class ControlsProfile(val id: Int, var name: String) {
    /** Section name to that section's settings (JSON). */
    val sections = linkedMapOf<String, String>()

    fun toJson(only: Set<String> = sections.keys): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("sections", JSONObject().apply { sections.filterKeys { it in only }.forEach { (k, v) -> put(k, JSONObject(v)) } })

    companion object {
        /** The profile [json] holds, under [id]. */
        fun fromJson(json: JSONObject, id: Int = json.getInt("id")) = ControlsProfile(id, json.optString("name")).apply {
            val held = json.optJSONObject("sections") ?: JSONObject()
            held.keys().forEach { sections[it] = held.getJSONObject(it).toString() }
        }
    }
}
