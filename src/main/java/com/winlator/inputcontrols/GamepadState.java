package com.winlator.inputcontrols;

/** The virtual gamepad's state, as output sinks send it on; nothing reads or writes a field of it yet. */
public class GamepadState {
}
