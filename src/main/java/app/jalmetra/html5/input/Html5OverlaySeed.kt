package app.jalmetra.html5.input

import android.content.Context
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web player's on-screen controls, laid out in a controls profile that has none yet: a d-pad
 * for the arrows, and A, B, X and Y for the keys a controller's buttons send the page
 * ([Html5InputController]).
 */
object Html5OverlaySeed {
    private class Control(val type: ControlElement.Type, val text: String, val x: Float, val y: Float, val bindings: List<Binding>)

    private val CONTROLS = listOf(
        Control(ControlElement.Type.D_PAD, "", 0.15f, 0.7f, listOf(Binding.KEY_UP, Binding.KEY_RIGHT, Binding.KEY_DOWN, Binding.KEY_LEFT)),
        Control(ControlElement.Type.BUTTON, "A", 0.85f, 0.8f, listOf(Binding.KEY_ENTER)),
        Control(ControlElement.Type.BUTTON, "B", 0.93f, 0.65f, listOf(Binding.KEY_ESC)),
        Control(ControlElement.Type.BUTTON, "X", 0.77f, 0.65f, listOf(Binding.KEY_Z)),
        Control(ControlElement.Type.BUTTON, "Y", 0.85f, 0.5f, listOf(Binding.KEY_X)),
    )

    /**
     * Gives [profile] the controls above when its layout holds none, each binding replaced as
     * [packSynthMap] says, and saves it in [manager]'s library; whether it did.
     */
    fun seedIfEmpty(context: Context, profile: ControlsProfile, manager: InputControlsManager, packSynthMap: Map<Binding, Binding>): Boolean {
        val layout = profile.sections[ControlProfileSection.LAYOUT.name]?.let(::JSONObject)
        if ((layout?.optJSONArray("elements")?.length() ?: 0) > 0) return false
        val elements = CONTROLS.map { control ->
            ControlElement(control.type, ControlElement.Shape.CIRCLE, control.x, control.y, 1f, control.text, control.bindings.map { packSynthMap[it] ?: it }.toMutableList())
        }
        profile.sections[ControlProfileSection.LAYOUT.name] = JSONObject().put("elements", JSONArray(elements.map { it.toJson() })).toString()
        manager.saveProfile(profile)
        return true
    }
}
