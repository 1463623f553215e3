package app.jalmetra.html5.input

import android.webkit.WebView

/**
 * Hands input the host synthesises to the page, through its input-synth shim: a key as keyboard
 * events, a controller's state as the page's first gamepad.
 */
class Html5InputSynthesizer(private val webView: WebView) {
    fun key(down: Boolean, key: String, code: String, keyCode: Int) =
        run("__jalmetra.input.key('${if (down) "keydown" else "keyup"}', '$key', '$code', $keyCode)")

    fun pad(buttons: FloatArray, axes: FloatArray) =
        run("__jalmetra.input.pad(0, [${buttons.joinToString(",")}], [${axes.joinToString(",")}])")

    private fun run(script: String) {
        webView.post { webView.evaluateJavascript("window.__jalmetra && __jalmetra.input && $script", null) }
    }
}
