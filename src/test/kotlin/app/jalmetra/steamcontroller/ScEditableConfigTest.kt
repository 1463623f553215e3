package app.jalmetra.steamcontroller

import app.jalmetra.ui.component.dialog.ScNavState
import com.winlator.xserver.XKeycode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Steam controller editor's rules: bindings to what plays and back, sets over the default profile, navigation. */
class ScEditableConfigTest {
    @Test
    fun bindingsTurnIntoOutputsAndBack() {
        val combo = EditBinding(OutputKind.KEY, key = "Q", mods = setOf("CTRL"), activator = EditActivator.TURBO, activatorMs = 120)
        val binding = combo.toBinding()!!
        assertEquals(ScOutput.Key(listOf(XKeycode.KEY_CTRL_L, XKeycode.KEY_Q)), binding.output)
        assertEquals(Activator.Turbo(120), binding.activator)
        assertEquals(combo, EditBinding.from(binding))
        // An activator left at 0 ms plays at its own timing.
        assertEquals(Activator.LongPress(), EditBinding(OutputKind.GAMEPAD_BUTTON, activator = EditActivator.LONG_PRESS).toBinding()!!.activator)
        assertEquals(ScOutput.LayerOp("2", LayerOpType.ADD), EditBinding(OutputKind.LAYER, layerId = "2", layerOp = "ADD").toBinding()!!.output)
        assertNull(EditBinding(OutputKind.NONE).toBinding())
        // What the editor has no command for is kept from the base profile.
        assertEquals(OutputKind.INHERIT, EditBinding.from(Binding(ScOutput.MousePosition(0.5f, 0.5f))).kind)
    }

    @Test
    fun setsOverrideTheDefaultProfileAndLayersOnlyTheirOwnSources() {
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
        assertTrue(ScSource.B !in walk)
        assertEquals(ScOutput.GamepadButton(2), walk.getValue(ScSource.X).output)
        assertEquals(mapOf("1" to setOf(ScSource.Y)), config.layerSources)
        // A default that names no set falls back to the first.
        assertEquals("0", config.defaultSetId)
        assertEquals("2", ScEditableConfig(listOf(ScEditableSet("0", ""), ScEditableSet("1", ""), ScEditableSet("3", ""))).nextSetId())
    }

    @Test
    fun menusAreListedBySetLocationAndSlot() {
        val menu = EditAnalog(AnalogMode.RADIAL, slots = listOf(EditMenuSlot("Heal"), EditMenuSlot(binding = EditBinding(OutputKind.KEY, key = "E"))))
        val profile = ScEditableProfile(surfaces = mapOf("RIGHT_PAD" to menu, "LEFT_STICK" to EditAnalog(AnalogMode.JOYSTICK)))
        val menus = ScMenuLabelTool.enumerate(ScEditableConfig.fromSingle(profile).toScConfig())
        assertEquals(listOf("0|RIGHT_PAD|0", "0|RIGHT_PAD|1"), menus.map { it.key })
        assertEquals(listOf("Heal", "E"), menus.map { it.defaultLabel })
    }

    @Test
    fun navigationMovesAlongLinesAndColumns() {
        val nav = ScNavState()
        val pressed = mutableListOf<String>()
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
}
