package com.winlator.inputcontrols;

/**
 * The virtual gamepad's state, as output sinks send it on: its sticks, each axis -1..1 (up and right
 * positive), its pressed buttons (bit i is button i) and d-pad directions (up, right, down, left).
 */
public class GamepadState {
    public float thumbLX, thumbLY, thumbRX, thumbRY;
    public int buttons;
    public final boolean[] dpad = new boolean[4];
}
