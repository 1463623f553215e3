package app.jalmetra.steamcontroller

import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import kotlinx.serialization.Serializable

/** What a binding sends, as the binding editor picks it. */
@Serializable
enum class OutputKind {
    NONE, INHERIT, KEY, MOUSE_BUTTON, MOUSE_NUDGE, GAMEPAD_BUTTON, GAMEPAD_DPAD, SWITCH_ACTION_SET, LAYER,
    SHOW_KEYBOARD, OPEN_QUICK_MENU,
}

/** A trigger's behaviour: its analog pull alone, or two staged commands (soft and deep pull). */
@Serializable
enum class TriggerEditMode { ANALOG, STAGED }

/** Where an analog surface, and a menu placed on it, sits on the controller. */
@Serializable
enum class ScMenuLocation { LEFT_STICK, RIGHT_STICK, LEFT_PAD, RIGHT_PAD }

/** One action set (or layer) of an editable config. */
@Serializable
data class ScEditableSet(
    val id: String,
    val name: String,
    val profile: ScEditableProfile = ScEditableProfile(),
    val isLayer: Boolean = false,
) {
    val displayName get() = name.ifBlank { "Set $id" }
}

/**
 * One binding as the editor holds it: the [kind] and the fields of each kind (a key with its
 * modifiers, a mouse button by its [Pointer.Button] name, a gamepad button or d-pad index, a
 * target set or layer), with its activator. [inheritDesc] describes what an INHERIT binding keeps.
 */
@Serializable
data class EditBinding(
    val kind: OutputKind = OutputKind.NONE,
    val key: String = "",
    val mods: Set<String> = emptySet(),
    val gpBtn: Int = 0,
    val dpad: Int = 0,
    val mouseBtn: String = "",
    val nudgeDx: Int = 0,
    val nudgeDy: Int = 0,
    val targetSetId: String = "",
    val layerId: String = "",
    val layerOp: String = "HOLD",
    val activator: EditActivator = EditActivator.REGULAR,
    val activatorMs: Int = 0,
    val inheritDesc: String = "",
) {
    /** The runtime binding; null where nothing is bound here (NONE) or the base's binding stays (INHERIT). */
    fun toBinding(): Binding? {
        val output = when (kind) {
            OutputKind.NONE, OutputKind.INHERIT -> return null
            OutputKind.KEY -> ScOutput.Key(mods.map { XKeycode.valueOf("KEY_${it}_L") } + XKeycode.valueOf("KEY_$key"))
            OutputKind.MOUSE_BUTTON -> ScOutput.MouseButton(Pointer.Button.valueOf(mouseBtn))
            OutputKind.MOUSE_NUDGE -> ScOutput.MouseNudge(nudgeDx, nudgeDy)
            OutputKind.GAMEPAD_BUTTON -> ScOutput.GamepadButton(gpBtn)
            OutputKind.GAMEPAD_DPAD -> ScOutput.GamepadDpad(dpad)
            OutputKind.SWITCH_ACTION_SET -> ScOutput.SwitchActionSet(targetSetId)
            OutputKind.LAYER -> ScOutput.LayerOp(layerId, LayerOpType.valueOf(layerOp))
            OutputKind.SHOW_KEYBOARD -> ScOutput.ShowKeyboard
            OutputKind.OPEN_QUICK_MENU -> ScOutput.OpenQuickMenu
        }
        val ms = activatorMs.toLong()
        val activator = when (activator) {
            EditActivator.REGULAR -> Activator.Regular
            EditActivator.LONG_PRESS -> if (ms > 0) Activator.LongPress(ms) else Activator.LongPress()
            EditActivator.DOUBLE_PRESS -> if (ms > 0) Activator.DoublePress(ms) else Activator.DoublePress()
            EditActivator.TURBO -> if (ms > 0) Activator.Turbo(ms) else Activator.Turbo()
            EditActivator.RELEASE -> Activator.OnRelease
        }
        return Binding(output, activator)
    }

    companion object {
        private val MODIFIER_KEYS = listOf(XKeycode.KEY_SHIFT_L, XKeycode.KEY_CTRL_L, XKeycode.KEY_ALT_L)

        fun from(b: Binding): EditBinding {
            val (activator, ms) = when (val a = b.activator) {
                Activator.Regular -> EditActivator.REGULAR to 0L
                is Activator.LongPress -> EditActivator.LONG_PRESS to a.holdMs
                is Activator.DoublePress -> EditActivator.DOUBLE_PRESS to a.windowMs
                is Activator.Turbo -> EditActivator.TURBO to a.intervalMs
                Activator.OnRelease -> EditActivator.RELEASE to 0L
            }
            val base = EditBinding(activator = activator, activatorMs = ms.toInt())
            return when (val o = b.output) {
                is ScOutput.Key -> base.copy(
                    kind = OutputKind.KEY,
                    key = o.keys.last().name.removePrefix("KEY_"),
                    mods = o.keys.dropLast(1).filter { it in MODIFIER_KEYS }.map { it.name.removePrefix("KEY_").removeSuffix("_L") }.toSet(),
                )
                is ScOutput.MouseButton -> base.copy(kind = OutputKind.MOUSE_BUTTON, mouseBtn = o.button.name)
                is ScOutput.MouseNudge -> base.copy(kind = OutputKind.MOUSE_NUDGE, nudgeDx = o.dx, nudgeDy = o.dy)
                is ScOutput.GamepadButton -> base.copy(kind = OutputKind.GAMEPAD_BUTTON, gpBtn = o.idx)
                is ScOutput.GamepadDpad -> base.copy(kind = OutputKind.GAMEPAD_DPAD, dpad = o.index)
                is ScOutput.SwitchActionSet -> base.copy(kind = OutputKind.SWITCH_ACTION_SET, targetSetId = o.targetSetId)
                is ScOutput.LayerOp -> base.copy(kind = OutputKind.LAYER, layerId = o.layerId, layerOp = o.op.name)
                ScOutput.ShowKeyboard -> base.copy(kind = OutputKind.SHOW_KEYBOARD)
                ScOutput.OpenQuickMenu -> base.copy(kind = OutputKind.OPEN_QUICK_MENU)
                ScOutput.None -> base
                // Outputs the editor has no command for are kept by the base profile.
                else -> base.copy(kind = OutputKind.INHERIT, inheritDesc = o.toString())
            }
        }
    }
}

/** One slot of a radial menu, touch menu or button pad. */
@Serializable
data class EditMenuSlot(val label: String = "", val binding: EditBinding = EditBinding())

/** A stick's or trackpad's behaviour and its settings; the menu fields apply to the menu modes. */
@Serializable
data class EditAnalog(
    val mode: AnalogMode = AnalogMode.NONE,
    val sensitivity: Int = 100,
    val deadzone: Int = 10,
    val smoothing: Int = 0,
    val jitter: Int = 0,
    val scrollStep: Int = 3000,
    val outStick: Stick = Stick.LEFT,
    val curve: EditCurve = EditCurve.LINEAR,
    val invertY: Boolean = false,
    val up: EditBinding = EditBinding(),
    val down: EditBinding = EditBinding(),
    val left: EditBinding = EditBinding(),
    val right: EditBinding = EditBinding(),
    val menuCols: Int = 2,
    val menuRows: Int = 2,
    val menuHold: Boolean = true,
    val menuOnClick: Boolean = false,
    val menuDirectional: Boolean = false,
    val menuCenter: EditMenuSlot? = null,
    val slots: List<EditMenuSlot> = emptyList(),
) {
    val isMenu get() = mode == AnalogMode.RADIAL || mode == AnalogMode.TOUCH_MENU || mode == AnalogMode.BUTTON_PAD
}

/** A trigger's behaviour: the axis it drives and, when staged, its thresholds (percent) and commands. */
@Serializable
data class EditTrigger(
    val mode: TriggerEditMode = TriggerEditMode.ANALOG,
    val axis: String = "NONE",
    val soft: Int = 30,
    val full: Int = 90,
    val softCmd: EditBinding = EditBinding(),
    val fullCmd: EditBinding = EditBinding(),
)

/** Gyro settings: whether it is on, its acceleration curve, space, aim scale per axis and inversion. */
@Serializable
data class EditableGyro(
    val bind: Boolean = false,
    val accelCurve: Int = 0,
    val space: String? = null,
    val aimX: Double = 1.0,
    val aimY: Double = 1.0,
    val invX: Boolean = false,
    val invY: Boolean = false,
) {
    companion object {
        fun fmt(v: Double) = "%.1f".format(java.util.Locale.ROOT, v)
    }
}

@Serializable
data class EditableHaptics(val enabled: Boolean = false, val intensity: Int = 3)

/**
 * One action set's bindings as the editor edits them: [buttons] by [ScSource] name, [surfaces] by
 * [ScMenuLocation] name, [triggers] by side name; what is not set here comes from the base profile.
 */
@Serializable
data class ScEditableProfile(
    val name: String = "",
    val buttons: Map<String, EditBinding> = emptyMap(),
    val surfaces: Map<String, EditAnalog> = emptyMap(),
    val triggers: Map<String, EditTrigger> = emptyMap(),
    val gyro: EditableGyro? = null,
    val haptics: EditableHaptics? = null,
) {
    /** The sources this profile binds itself (a layer overrides only these). */
    fun definedSources(): Set<ScSource> =
        ScSource.entries.filter { buttons[it.name]?.kind.let { k -> k != null && k != OutputKind.INHERIT } }.toSet()

    fun toScProfile(base: ScProfile): ScProfile {
        val bound = ScSource.entries.mapNotNull { s ->
            val edit = buttons[s.name] ?: return@mapNotNull null
            if (edit.kind == OutputKind.INHERIT) null else s to edit.toBinding()
        }
        return base.copy(
            name = name,
            // A source bound to nothing here drops the base's binding.
            buttons = (base.buttons + bound.filter { it.second != null }.associate { it.first to it.second!! }) -
                bound.filter { it.second == null }.map { it.first }.toSet(),
            surfaces = base.surfaces + surfaces,
            triggers = base.triggers + triggers,
            gyro = gyro ?: base.gyro,
            haptics = haptics ?: base.haptics,
        )
    }

    companion object {
        /** The virtual gamepad's d-pad directions, by index. */
        val DPAD_DIRECTIONS = mapOf(0 to "Pad D-Pad Up", 1 to "Pad D-Pad Right", 2 to "Pad D-Pad Down", 3 to "Pad D-Pad Left")

        fun from(p: ScProfile) = ScEditableProfile(
            name = p.name,
            buttons = p.buttons.entries.associate { (s, b) -> s.name to EditBinding.from(b) },
            surfaces = p.surfaces,
            triggers = p.triggers,
            gyro = p.gyro,
            haptics = p.haptics,
        )
    }
}
