package app.jalmetra.html5.input

import android.webkit.WebView
import com.winlator.inputcontrols.Binding
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer

/**
 * Hands input the host synthesises to the page, through its input-synth shim: a key as keyboard
 * events, a controller's state as the page's first gamepad, and the on-screen controls' keys
 * ([controls]).
 */
class Html5InputSynthesizer(private val webView: WebView) {
    fun key(down: Boolean, key: String, code: String, keyCode: Int) =
        run("__jalmetra.input.key('${if (down) "keydown" else "keyup"}', '$key', '$code', $keyCode)")

    fun pad(buttons: FloatArray, axes: FloatArray) =
        run("__jalmetra.input.pad(0, [${buttons.joinToString(",")}], [${axes.joinToString(",")}])")

    /** Where the on-screen controls send: their keys reach the page as keys; touches off them are the page's own. */
    val controls = object : XServer.InputEventSink {
        override fun keyPress(xKeycode: XKeycode, keysym: Int) = key(true, bindingOf(xKeycode))

        override fun keyRelease(xKeycode: XKeycode) = key(false, bindingOf(xKeycode))

        override fun pointerMove(x: Int, y: Int) = Unit

        override fun pointerMoveDelta(dx: Int, dy: Int) = Unit

        override fun pointerButton(button: Pointer.Button, pressed: Boolean) = Unit
    }

    private fun bindingOf(keycode: XKeycode) = Binding.entries.firstOrNull { it.keycode == keycode }

    /** A bound key as the page's key, code and keyCode: letters and digits by their name, the rest from DOM_KEYS. */
    fun key(down: Boolean, binding: Binding?) {
        val name = binding?.keycode?.let { binding.name.removePrefix("KEY_") } ?: return
        when {
            name.length > 1 -> DOM_KEYS[name]?.let { key(down, it.first, it.second, it.third) }
            name[0].isLetter() -> key(down, name.lowercase(), "Key$name", name[0].code)
            else -> key(down, name, "Digit$name", name[0].code)
        }
    }

    private fun run(script: String) {
        webView.post { webView.evaluateJavascript("window.__jalmetra && __jalmetra.input && $script", null) }
    }

    private companion object {
        val DOM_KEYS = mapOf(
            "ESC" to Triple("Escape", "Escape", 27), "TAB" to Triple("Tab", "Tab", 9), "ENTER" to Triple("Enter", "Enter", 13),
            "SPACE" to Triple(" ", "Space", 32), "SHIFT_L" to Triple("Shift", "ShiftLeft", 16), "CTRL_L" to Triple("Control", "ControlLeft", 17),
            "ALT_L" to Triple("Alt", "AltLeft", 18), "UP" to Triple("ArrowUp", "ArrowUp", 38), "DOWN" to Triple("ArrowDown", "ArrowDown", 40),
            "LEFT" to Triple("ArrowLeft", "ArrowLeft", 37), "RIGHT" to Triple("ArrowRight", "ArrowRight", 39),
        )
    }
}
