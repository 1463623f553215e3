/*
 * Checks the Steam controller model in plain JUnit. Editor bindings (EditBinding) turn into played
 * bindings and back, and ScEditableConfig.toScConfig merges action sets over the default profile
 * and collects each layer's sources. Menu slots are listed by ScMenuLabelTool, and ScNavState
 * moves focus over a grid of registered lines and columns. ScBindingPump is fed a pressed-source
 * bit mask with a millisecond timestamp through update, and time passes through tick. It writes
 * what plays to a Recorder, which serves as both the output sink and the UI bridge.
 */
package app.jalmetra.steamcontroller

import app.jalmetra.ui.component.dialog.ScNavState
import com.winlator.inputcontrols.GamepadState
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Steam controller's rules: bindings to what plays and back, sets over the default profile, navigation, playing a config. */
class ScEditableConfigTest {
    @Test
    fun bindingsTurnIntoOutputsAndBack() {
        // This combo is Q with CTRL held, fired as turbo every 120 ms.
        val combo = EditBinding(OutputKind.KEY, key = "Q", mods = setOf("CTRL"), activator = EditActivator.TURBO, activatorMs = 120)
        val binding = combo.toBinding()!!
        // The modifier's keycode comes first in the key list, then the key itself.
        assertEquals(ScOutput.Key(listOf(XKeycode.KEY_CTRL_L, XKeycode.KEY_Q)), binding.output)
        assertEquals(Activator.Turbo(120), binding.activator)
        // from(toBinding()) gives back an equal EditBinding, so nothing is lost in the round trip.
        assertEquals(combo, EditBinding.from(binding))
        // An activator left at 0 ms plays at its own timing.
        assertEquals(Activator.LongPress(), EditBinding(OutputKind.GAMEPAD_BUTTON, activator = EditActivator.LONG_PRESS).toBinding()!!.activator)
        // The layer id and operation are given as strings and parsed into LayerOp.
        assertEquals(ScOutput.LayerOp("2", LayerOpType.ADD), EditBinding(OutputKind.LAYER, layerId = "2", layerOp = "ADD").toBinding()!!.output)
        // NONE yields no binding at all, so its source plays nothing.
        assertNull(EditBinding(OutputKind.NONE).toBinding())
        // What the editor has no command for is kept from the base profile.
        assertEquals(OutputKind.INHERIT, EditBinding.from(Binding(ScOutput.MousePosition(0.5f, 0.5f))).kind)
    }

    @Test
    fun setsOverrideTheDefaultProfileAndLayersOnlyTheirOwnSources() {
        // Set 0 binds A, unbinds B with NONE and leaves X to the base profile. Set 1 is a layer.
        // defaultSetId "9" matches no set.
        val config = ScEditableConfig(
            sets = listOf(
                ScEditableSet("0", "Walk", ScEditableProfile(buttons = mapOf(
                    "A" to EditBinding(OutputKind.KEY, key = "SPACE"),
                    "B" to EditBinding(OutputKind.NONE),
                    "X" to EditBinding(OutputKind.INHERIT),
                ))),
                ScEditableSet("1", "Aim", ScEditableProfile(buttons = mapOf("Y" to EditBinding(OutputKind.MOUSE_BUTTON, mouseBtn = "BUTTON_RIGHT"))), isLayer = true),
            ),
            defaultSetId = "9",
        ).toScConfig()
        val walk = config.sets.getValue("0").buttons
        assertEquals(ScOutput.Key(XKeycode.KEY_SPACE), walk.getValue(ScSource.A).output)
        // NONE removes B from the set, and the default profile does not fill it back in.
        assertTrue(ScSource.B !in walk)
        // INHERIT takes the default profile's binding for X, which here plays gamepad button 2.
        assertEquals(ScOutput.GamepadButton(2), walk.getValue(ScSource.X).output)
        // Only layer sets appear here, each with just the sources it binds: Y for layer 1. Set 0
        // is absent.
        assertEquals(mapOf("1" to setOf(ScSource.Y)), config.layerSources)
        // A default that names no set falls back to the first.
        assertEquals("0", config.defaultSetId)
        // With ids 0, 1 and 3 the gap 2 is returned, not 4.
        assertEquals("2", ScEditableConfig(listOf(ScEditableSet("0", ""), ScEditableSet("1", ""), ScEditableSet("3", ""))).nextSetId())
    }

    @Test
    fun menusAreListedBySetLocationAndSlot() {
        // The first slot has a label and no binding. The second has a key binding and no label.
        val menu = EditAnalog(AnalogMode.RADIAL, slots = listOf(EditMenuSlot("Heal"), EditMenuSlot(binding = EditBinding(OutputKind.KEY, key = "E"))))
        val profile = ScEditableProfile(surfaces = mapOf("RIGHT_PAD" to menu, "LEFT_STICK" to EditAnalog(AnalogMode.JOYSTICK)))
        // fromSingle puts the profile into set "0".
        val menus = ScMenuLabelTool.enumerate(ScEditableConfig.fromSingle(profile).toScConfig())
        // Keys are set id, surface and slot index joined by "|". The joystick surface has no slots
        // and adds no entries.
        assertEquals(listOf("0|RIGHT_PAD|0", "0|RIGHT_PAD|1"), menus.map { it.key })
        // A slot without a label falls back to the name of its bound key.
        assertEquals(listOf("Heal", "E"), menus.map { it.defaultLabel })
    }

    @Test
    fun navigationMovesAlongLinesAndColumns() {
        val nav = ScNavState()
        val pressed = mutableListOf<String>()
        // The registered lines are 0, 3 and 5, and vertical moves skip the empty lines between
        // them.
        listOf(0 to 0, 0 to 1, 0 to 2, 3 to 0).forEach { (line, col) -> nav.register(line, col, null) { pressed += "$line,$col" } }
        nav.register(5, 0, { d -> pressed += "slide $d" }) { pressed += "5,0" }
        nav.moveVertical(1)
        nav.moveHorizontal(1)
        nav.moveHorizontal(1)
        nav.moveHorizontal(1)
        nav.activate()
        // Down from the third column lands on the next line's last column before it.
        nav.moveVertical(1)
        nav.activate()
        nav.moveVertical(1)
        nav.moveHorizontal(-1)
        nav.moveVertical(1)
        nav.activate()
        assertEquals(listOf("0,2", "3,0", "slide -1", "5,0"), pressed)
    }

    /**
     * Each output is recorded as a short string. Mouse moves and navigation keys are ignored, and
     * menu sets what isMenuCapturing reports.
     */
    private class Recorder : ScOutputSink, ScUiBridge {
        val sent = mutableListOf<String>()
        var menu = false
        override fun gamepad(state: GamepadState) { sent += "pad ${state.buttons}" }
        /**
         * A key is written with + on press and - on release, with the KEY_ prefix removed, so Q
         * pressed reads "+Q".
         */
        override fun key(key: XKeycode, pressed: Boolean) { sent += "${if (pressed) "+" else "-"}${key.name.removePrefix("KEY_")}" }
        override fun mouseButton(button: Pointer.Button, pressed: Boolean) { sent += "$button $pressed" }
        override fun mouseMove(dx: Int, dy: Int) = Unit
        override fun mouseMoveAbs(nx: Float, ny: Float) = Unit
        override fun nav(key: ScNavKey) = Unit
        override fun openQuickMenu() { sent += "menu" }
        override fun isMenuCapturing() = menu
    }

    /**
     * This makes a key binding with the given activator, regular by default.
     */
    private fun key(k: String, activator: EditActivator = EditActivator.REGULAR) = EditBinding(OutputKind.KEY, key = k, activator = activator)

    @Test
    fun activatorsFireAsTheirTimingSays() {
        val profile = ScEditableProfile(buttons = mapOf(
            "A" to key("Q", EditActivator.LONG_PRESS),
            "B" to key("W", EditActivator.DOUBLE_PRESS),
            "X" to key("E", EditActivator.TURBO),
            "Y" to key("R", EditActivator.RELEASE),
        ))
        val out = Recorder()
        val pump = ScBindingPump(ScEditableConfig.fromSingle(profile).toScConfig(), out, out)
        // Each source has its own bit, and update takes the mask of sources held at a given time.
        val a = ScSource.A.bit
        val b = ScSource.B.bit
        // Long press sends nothing at 499 ms and fires +Q at 500 ms. The release at 600 sends -Q.
        pump.update(a, 0); pump.tick(499); pump.tick(500); pump.update(0, 600)
        assertEquals(listOf("+Q", "-Q"), out.sent); out.sent.clear()
        // A press held short of the hold time sends nothing.
        pump.update(a, 1000); pump.tick(1200); pump.update(0, 1300)
        // The presses at 2000 and 2400 are 400 ms apart, which is too far apart to count as a
        // double press.
        pump.update(b, 2000); pump.update(0, 2050); pump.update(b, 2400); pump.update(0, 2450)
        assertEquals(emptyList<String>(), out.sent)
        // This press comes 200 ms after the press at 2400, so the pair counts as a double press
        // and W fires on release.
        pump.update(b, 2600); pump.update(0, 2700)
        assertEquals(listOf("+W", "-W"), out.sent); out.sent.clear()
        // Turbo pulses E while X is held from 3000 to 3100. That window yields two full
        // press-release pulses.
        pump.update(ScSource.X.bit, 3000); pump.tick(3000); pump.tick(3040); pump.tick(3080); pump.update(0, 3100)
        // A release activator sends nothing while Y is held.
        pump.update(ScSource.Y.bit, 4000)
        assertEquals(listOf("+E", "-E", "+E", "-E"), out.sent)
        pump.update(0, 4100)
        // Releasing Y at 4100 sends R's press and release together.
        assertEquals(listOf("+R", "-R"), out.sent.drop(4))
    }

    @Test
    fun layersAndActionSetsChangeWhatASourcePlays() {
        // In set 0, LEFT_BUMPER holds layer 1 and START switches to set 2. Both the layer and set
        // 2 rebind A.
        val config = ScEditableConfig(listOf(
            ScEditableSet("0", "Walk", ScEditableProfile(buttons = mapOf(
                "A" to key("Q"),
                "LEFT_BUMPER" to EditBinding(OutputKind.LAYER, layerId = "1", layerOp = "HOLD"),
                "START" to EditBinding(OutputKind.SWITCH_ACTION_SET, targetSetId = "2"),
            ))),
            ScEditableSet("1", "Aim", ScEditableProfile(buttons = mapOf("A" to EditBinding(OutputKind.MOUSE_BUTTON, mouseBtn = "BUTTON_LEFT"))), isLayer = true),
            ScEditableSet("2", "Drive", ScEditableProfile(buttons = mapOf("A" to EditBinding(OutputKind.GAMEPAD_BUTTON, gpBtn = 3)))),
        )).toScConfig()
        val out = Recorder()
        val pump = ScBindingPump(config, out, out)
        val a = ScSource.A.bit
        val lb = ScSource.LEFT_BUMPER.bit
        // While the bumper holds the layer, A plays the layer's left mouse button. Releasing the
        // bumper drops the layer.
        pump.update(lb, 0); pump.update(lb or a, 1); pump.update(lb, 2); pump.update(0, 3)
        // With the layer gone, A plays set 0's Q again.
        pump.update(a, 4); pump.update(0, 5)
        pump.update(ScSource.START.bit, 6); pump.update(0, 7)
        // In set 2, A plays gamepad button 3. "pad 8" is the button mask with bit 3 set, and "pad
        // 0" follows on release.
        pump.update(a, 8); pump.update(0, 9)
        // An open menu takes the controller.
        out.menu = true
        // With the menu capturing, this press adds nothing to sent.
        pump.update(a, 10)
        assertEquals(listOf("BUTTON_LEFT true", "BUTTON_LEFT false", "+Q", "-Q", "pad 8", "pad 0"), out.sent)
        // The switch made by START persists after it is released.
        assertEquals("2", pump.activeSetId)
    }
}
