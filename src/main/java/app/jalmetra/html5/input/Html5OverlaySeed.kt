package app.jalmetra.html5.input

import android.content.Context
import android.view.KeyEvent
import app.jalmetra.inputcontrols.ControlProfileSection
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlElement
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web player's on-screen controls, laid out in a controls profile that has none yet: a d-pad and
 * A, B, X and Y, each sending the page the key a controller's sends ([Html5InputController.bindingOf]).
 */
object Html5OverlaySeed {
    private class Control(val type: ControlElement.Type, val text: String, val x: Float, val y: Float, val keyCodes: List<Int>)

    private val CONTROLS = listOf(
        Control(ControlElement.Type.D_PAD, "", 0.15f, 0.7f, listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)),
        Control(ControlElement.Type.BUTTON, "A", 0.85f, 0.8f, listOf(KeyEvent.KEYCODE_BUTTON_A)),
        Control(ControlElement.Type.BUTTON, "B", 0.93f, 0.65f, listOf(KeyEvent.KEYCODE_BUTTON_B)),
        Control(ControlElement.Type.BUTTON, "X", 0.77f, 0.65f, listOf(KeyEvent.KEYCODE_BUTTON_X)),
        Control(ControlElement.Type.BUTTON, "Y", 0.85f, 0.5f, listOf(KeyEvent.KEYCODE_BUTTON_Y)),
    )

    /**
     * Gives [profile] the controls above when its layout holds none, each binding replaced as
     * [packSynthMap] says, and saves it in [manager]'s library; whether it did.
     */
    fun seedIfEmpty(context: Context, profile: ControlsProfile, manager: InputControlsManager, packSynthMap: Map<Binding, Binding>): Boolean {
        val layout = profile.sections[ControlProfileSection.LAYOUT.name]?.let(::JSONObject)
        if ((layout?.optJSONArray("elements")?.length() ?: 0) > 0) return false
        val elements = CONTROLS.map { control ->
            ControlElement(control.type, ControlElement.Shape.CIRCLE, control.x, control.y, 1f, control.text, control.keyCodes.mapNotNull(Html5InputController::bindingOf).map { packSynthMap[it] ?: it }.toMutableList())
        }
        profile.sections[ControlProfileSection.LAYOUT.name] = JSONObject().put("elements", JSONArray(elements.map { it.toJson() })).toString()
        manager.saveProfile(profile)
        return true
    }
}
