package com.winlator.inputcontrols;

/** The virtual gamepad's state, as output sinks send it on: its sticks, each axis -1..1 (up and right positive). */
public class GamepadState {
    public float thumbLX, thumbLY, thumbRX, thumbRY;
}
