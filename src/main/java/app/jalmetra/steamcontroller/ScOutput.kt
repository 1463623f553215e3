package app.jalmetra.steamcontroller

import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode

/**
 * A fired action's output, ready to hand to a [ScOutputSink]. Pure data.
 */
sealed class ScOutput {
    /** A virtual gamepad button by [idx]. */
    data class GamepadButton(val idx: Int) : ScOutput()
    /** A virtual gamepad d-pad direction by [index]. */
    data class GamepadDpad(val index: Int) : ScOutput()
    /** A keyboard key combo. */
    data class Key(val keys: List<XKeycode>) : ScOutput() {
        /**
         * Wraps a single key as a one-element combo, so Key(k) and Key(listOf(k)) build the same
         * value and compare equal as data objects. A single key needs no separate output type or
         * separate handling by whatever sends the keys to a sink.
         */
        constructor(key: XKeycode) : this(listOf(key))
    }

    /** A host mouse button. */
    data class MouseButton(val button: Pointer.Button) : ScOutput()

    /** Relative mouse motion by [dx], [dy]. */
    data class MouseNudge(val dx: Int, val dy: Int) : ScOutput()

    /**
     * Absolute mouse position in normalized coordinates ([nx], [ny]), with an
     * optional [returnAfter] flag.
     */
    data class MousePosition(val nx: Float, val ny: Float, val returnAfter: Boolean = false) : ScOutput()

    /** Show the on-screen keyboard. */
    object ShowKeyboard : ScOutput()
    /** Open the quick menu. */
    object OpenQuickMenu : ScOutput()

    /** Apply [op] to the layer [layerId]. */
    data class LayerOp(val layerId: String, val op: LayerOpType) : ScOutput()

    /** Mode shift on [source] to the group [groupId]. */
    data class ModeShift(val source: String, val groupId: String) : ScOutput()

    /** Switch to the action set [targetSetId], optionally on release. */
    data class SwitchActionSet(val targetSetId: String, val onRelease: Boolean = false) : ScOutput()

    /** Play a macro made of [commands]. */
    data class Macro(val commands: List<MacroCommand>) : ScOutput()

    /** No output. */
    object None : ScOutput()
}
