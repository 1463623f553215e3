package com.winlator.inputcontrols

import android.view.InputDevice

/** A controller plugged into the device. */
object ExternalController {
    /** Whether [device] is a gamepad or a joystick. */
    fun isGameController(device: InputDevice?): Boolean {
        val sources = device?.sources ?: return false
        return sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
    }
}
