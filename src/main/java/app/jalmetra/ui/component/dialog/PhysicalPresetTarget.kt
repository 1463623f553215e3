/*
 * Enumerates three destinations a preset can be applied to: either stick or the D-pad.
 */
package app.jalmetra.ui.component.dialog

private enum class PhysicalPresetTarget {
    LEFT_STICK,
    RIGHT_STICK,
    DPAD,
}
