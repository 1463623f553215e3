package com.winlator.inputcontrols

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What an on-screen control holds down, and how a layout's controls are read. */
class ControlElementTest {
    private fun element(json: String) = ControlElement.fromJson(JSONObject(json))

    @Test
    fun aStickHoldsEachWayItLeansPastAThirdOfItsRadius() {
        val stick = element("""{"type":"STICK","bindings":["KEY_W","KEY_D","KEY_S","KEY_A"]}""")!!
        assertEquals(emptyList<Binding>(), stick.heldBindings(0.2f, -0.1f))
        assertEquals(listOf(Binding.KEY_W), stick.heldBindings(0.1f, -0.8f))
        assertEquals(listOf(Binding.KEY_W, Binding.KEY_D), stick.heldBindings(0.6f, -0.6f))
        assertEquals(listOf(Binding.KEY_A), stick.heldBindings(-0.9f, 0.05f))
        // A way bound to nothing holds nothing.
        val dpad = element("""{"type":"D_PAD","bindings":["KEY_UP","NONE"]}""")!!
        assertEquals(emptyList<Binding>(), dpad.heldBindings(0.9f, 0f))
    }

    @Test
    fun aLayoutKeepsTheControlsItCanReadWithinTheScreen() {
        assertNull(element("""{"type":"WHEEL"}"""))
        val button = element("""{"type":"BUTTON","x":1.5,"scale":9,"bindings":["KEY_SPACE","KEY_HYPER"]}""")!!
        assertEquals(1f, button.x)
        assertEquals(4f, button.scale)
        assertEquals(ControlElement.Shape.CIRCLE, button.shape)
        assertEquals(listOf(Binding.KEY_SPACE, Binding.NONE), button.heldBindings(0f, 0f))
        // What the editor sets is read back as it was written; an unset pressed colour or opacity stays unset.
        val edited = element("""{"type":"RANGE_BUTTON","range":"DIGITS","visibleSegments":3,"orientation":1,"activeColor":-65536}""")!!
        val again = ControlElement.fromJson(edited.toJson())!!
        assertEquals(edited.toJson().toString(), again.toJson().toString())
        assertEquals(listOf(-65536, null, 3), listOf(again.activeColor, again.opacity, again.visibleSegments))
    }
}
