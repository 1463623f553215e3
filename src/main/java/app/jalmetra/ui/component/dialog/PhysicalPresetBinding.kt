/*
 * Enumerates six input sources: two key groups, mouse movement, D-pad, two sticks.
 */
package app.jalmetra.ui.component.dialog

private enum class PhysicalPresetBinding {
    WASD,
    ARROW_KEYS,
    MOUSE_MOVE,
    DPAD,
    LEFT_STICK,
    RIGHT_STICK,
}
