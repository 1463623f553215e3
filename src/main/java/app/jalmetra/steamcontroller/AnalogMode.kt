/*
 * Serializable enum of analog modes; kotlinx serialization stores each value by its name.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
enum class AnalogMode {
    NONE,
    MOUSE,
    JOYSTICK,
    FLICK_STICK,
    SCROLL_WHEEL,
    DPAD,
    RADIAL,
    TOUCH_MENU,
    BUTTON_PAD,
}
