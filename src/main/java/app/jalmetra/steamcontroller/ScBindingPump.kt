package app.jalmetra.steamcontroller

import com.winlator.inputcontrols.GamepadState

/**
 * Plays a config: [update] takes the controller's pressed sources as a mask of [ScSource.bit]s and
 * sends each binding's output to [sink] as its activator says; [tick] runs the timed activators
 * (long press, turbo). A source bound in a held or added layer plays the layer's binding. While
 * [ui] has a menu up, the controller moves through it instead.
 */
class ScBindingPump(private val config: ScConfig, private val sink: ScOutputSink, private val ui: ScUiBridge) {
    var activeSetId = config.defaultSetId
        private set
    private val layers = mutableListOf<String>()
    private var mask = 0
    private val pressedAt = HashMap<ScSource, Long>()
    private val lastPress = HashMap<ScSource, Long>()
    private val held = HashMap<ScSource, Binding>()
    private val turboNext = HashMap<ScSource, Long>()
    private val gamepad = GamepadState()

    /** What [source] plays now, null where it is not bound. */
    fun binding(source: ScSource): Binding? {
        val layer = layers.lastOrNull { source in config.layerSources[it].orEmpty() }
        return config.sets[layer ?: activeSetId]?.buttons?.get(source)
    }

    fun update(newMask: Int, now: Long) {
        // While a menu is up no press is played; a source held before it opened is still let go.
        val played = if (ui.isMenuCapturing()) mask and newMask else newMask
        for (source in ScSource.entries) {
            val was = mask and source.bit != 0
            val pressed = played and source.bit != 0
            if (was != pressed) if (pressed) press(source, now) else release(source)
        }
        mask = played
    }

    fun tick(now: Long) {
        for ((source, at) in pressedAt.toList()) {
            val b = binding(source) ?: continue
            val a = b.activator
            if (a is Activator.LongPress && source !in held && now - at >= a.holdMs) start(source, b)
            if (a is Activator.Turbo && now >= (turboNext[source] ?: continue)) {
                tap(b.output)
                turboNext[source] = now + a.intervalMs
            }
        }
    }

    private fun press(source: ScSource, now: Long) {
        val b = binding(source) ?: return
        pressedAt[source] = now
        when (val a = b.activator) {
            Activator.Regular -> start(source, b)
            is Activator.DoublePress -> {
                val last = lastPress[source]
                if (last != null && now - last <= a.windowMs) start(source, b) else lastPress[source] = now
                if (source in held) lastPress.remove(source)
            }
            is Activator.Turbo -> turboNext[source] = now
            else -> Unit
        }
    }

    private fun release(source: ScSource) {
        pressedAt.remove(source)
        turboNext.remove(source)
        held.remove(source)?.let { send(it.output, false) }
        binding(source)?.takeIf { it.activator == Activator.OnRelease }?.let { tap(it.output) }
    }

    private fun start(source: ScSource, b: Binding) {
        held[source] = b
        send(b.output, true)
    }

    private fun tap(output: ScOutput) {
        send(output, true)
        send(output, false)
    }

    private fun send(output: ScOutput, pressed: Boolean) {
        when (output) {
            is ScOutput.Key -> (if (pressed) output.keys else output.keys.reversed()).forEach { sink.key(it, pressed) }
            is ScOutput.MouseButton -> sink.mouseButton(output.button, pressed)
            is ScOutput.MouseNudge -> if (pressed) sink.mouseMove(output.dx, output.dy)
            is ScOutput.MousePosition -> if (pressed) sink.mouseMoveAbs(output.nx, output.ny)
            is ScOutput.GamepadButton -> {
                gamepad.buttons = if (pressed) gamepad.buttons or (1 shl output.idx) else gamepad.buttons and (1 shl output.idx).inv()
                sink.gamepad(gamepad)
            }
            is ScOutput.GamepadDpad -> {
                gamepad.dpad[output.index] = pressed
                sink.gamepad(gamepad)
            }
            is ScOutput.LayerOp -> when {
                pressed && output.op != LayerOpType.REMOVE -> if (output.layerId !in layers) layers += output.layerId
                // A held layer goes when its source is let go; a removing one when pressed.
                if (pressed) output.op == LayerOpType.REMOVE else output.op == LayerOpType.HOLD -> layers.remove(output.layerId)
            }
            is ScOutput.SwitchActionSet -> if (pressed != output.onRelease && output.targetSetId in config.sets) activeSetId = output.targetSetId
            ScOutput.OpenQuickMenu -> if (pressed) ui.openQuickMenu()
            // The keyboard, mode shifts and macros have no player here yet.
            else -> Unit
        }
    }
}
