/*
 * Lists every action an on-screen control can send. A key carries its X keycode and keysym, a
 * mouse action carries a pointer button, and NONE and GYRO_ACTIVATE carry neither. ControlElement
 * saves bindings by constant name and reads them back with valueOf, turning an unknown name into
 * NONE. So renaming a constant drops that binding from saved layouts.
 */
package com.winlator.inputcontrols;

import com.winlator.xserver.Pointer;
import com.winlator.xserver.XKeycode;

/** What an on-screen control sends: a key (with its keysym), a mouse button, or the gyro's activation. */
public enum Binding {
    /**
     * ControlElement filters NONE out of the bindings a d-pad or stick holds.
     */
    NONE(null, 0, null),
    /**
     * Letter and digit keysyms are the characters' own codes ('a' is 0x61), as with X11's Latin-1
     * keysyms.
     */
    KEY_A(XKeycode.KEY_A, 'a', null),
    KEY_B(XKeycode.KEY_B, 'b', null),
    KEY_C(XKeycode.KEY_C, 'c', null),
    KEY_D(XKeycode.KEY_D, 'd', null),
    KEY_E(XKeycode.KEY_E, 'e', null),
    KEY_F(XKeycode.KEY_F, 'f', null),
    KEY_G(XKeycode.KEY_G, 'g', null),
    KEY_H(XKeycode.KEY_H, 'h', null),
    KEY_I(XKeycode.KEY_I, 'i', null),
    KEY_J(XKeycode.KEY_J, 'j', null),
    KEY_K(XKeycode.KEY_K, 'k', null),
    KEY_L(XKeycode.KEY_L, 'l', null),
    KEY_M(XKeycode.KEY_M, 'm', null),
    KEY_N(XKeycode.KEY_N, 'n', null),
    KEY_O(XKeycode.KEY_O, 'o', null),
    KEY_P(XKeycode.KEY_P, 'p', null),
    KEY_Q(XKeycode.KEY_Q, 'q', null),
    KEY_R(XKeycode.KEY_R, 'r', null),
    KEY_S(XKeycode.KEY_S, 's', null),
    KEY_T(XKeycode.KEY_T, 't', null),
    KEY_U(XKeycode.KEY_U, 'u', null),
    KEY_V(XKeycode.KEY_V, 'v', null),
    KEY_W(XKeycode.KEY_W, 'w', null),
    KEY_X(XKeycode.KEY_X, 'x', null),
    KEY_Y(XKeycode.KEY_Y, 'y', null),
    KEY_Z(XKeycode.KEY_Z, 'z', null),
    /**
     * ControlElement's DIGITS range looks these up as "KEY_" plus a digit, in the order 1 to 9 and
     * then 0.
     */
    KEY_1(XKeycode.KEY_1, '1', null),
    KEY_2(XKeycode.KEY_2, '2', null),
    KEY_3(XKeycode.KEY_3, '3', null),
    KEY_4(XKeycode.KEY_4, '4', null),
    KEY_5(XKeycode.KEY_5, '5', null),
    KEY_6(XKeycode.KEY_6, '6', null),
    KEY_7(XKeycode.KEY_7, '7', null),
    KEY_8(XKeycode.KEY_8, '8', null),
    KEY_9(XKeycode.KEY_9, '9', null),
    KEY_0(XKeycode.KEY_0, '0', null),
    /**
     * Keys that don't print take keysyms from the 0xff00 block instead of a character code.
     */
    KEY_ESC(XKeycode.KEY_ESC, 0xff1b, null),
    KEY_TAB(XKeycode.KEY_TAB, 0xff09, null),
    KEY_ENTER(XKeycode.KEY_ENTER, 0xff0d, null),
    KEY_SPACE(XKeycode.KEY_SPACE, ' ', null),
    KEY_SHIFT_L(XKeycode.KEY_SHIFT_L, 0xffe1, null),
    KEY_CTRL_L(XKeycode.KEY_CTRL_L, 0xffe3, null),
    KEY_ALT_L(XKeycode.KEY_ALT_L, 0xffe9, null),
    KEY_UP(XKeycode.KEY_UP, 0xff52, null),
    KEY_DOWN(XKeycode.KEY_DOWN, 0xff54, null),
    KEY_LEFT(XKeycode.KEY_LEFT, 0xff51, null),
    KEY_RIGHT(XKeycode.KEY_RIGHT, 0xff53, null),
    /**
     * Mouse bindings leave keycode null and keysym 0, so a sender must check button rather than
     * keycode.
     */
    MOUSE_LEFT_BUTTON(null, 0, Pointer.Button.BUTTON_LEFT),
    MOUSE_MIDDLE_BUTTON(null, 0, Pointer.Button.BUTTON_MIDDLE),
    MOUSE_RIGHT_BUTTON(null, 0, Pointer.Button.BUTTON_RIGHT),
    MOUSE_WHEEL_UP(null, 0, Pointer.Button.BUTTON_SCROLL_UP),
    MOUSE_WHEEL_DOWN(null, 0, Pointer.Button.BUTTON_SCROLL_DOWN),
    /** The control the gyro's activation mode follows. */
    GYRO_ACTIVATE(null, 0, null);

    public final XKeycode keycode;
    public final int keysym;
    public final Pointer.Button button;

    Binding(XKeycode keycode, int keysym, Pointer.Button button) {
        this.keycode = keycode;
        this.keysym = keysym;
        this.button = button;
    }
}
