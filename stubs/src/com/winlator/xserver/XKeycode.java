// Stand-in for the X server's keycode table (the X server is the container engine's and is not
// here): a keycode is an X11 keycode number; listed are the keys the on-screen controls bind.
package com.winlator.xserver;

public enum XKeycode {
    KEY_A(38),
    KEY_B(56),
    KEY_C(54),
    KEY_D(40),
    KEY_E(26),
    KEY_F(41),
    KEY_G(42),
    KEY_H(43),
    KEY_I(31),
    KEY_J(44),
    KEY_K(45),
    KEY_L(46),
    KEY_M(58),
    KEY_N(57),
    KEY_O(32),
    KEY_P(33),
    KEY_Q(24),
    KEY_R(27),
    KEY_S(39),
    KEY_T(28),
    KEY_U(30),
    KEY_V(55),
    KEY_W(25),
    KEY_X(53),
    KEY_Y(29),
    KEY_Z(52),
    KEY_1(10),
    KEY_2(11),
    KEY_3(12),
    KEY_4(13),
    KEY_5(14),
    KEY_6(15),
    KEY_7(16),
    KEY_8(17),
    KEY_9(18),
    KEY_0(19),
    KEY_ESC(9),
    KEY_TAB(23),
    KEY_ENTER(36),
    KEY_SPACE(65),
    KEY_SHIFT_L(50),
    KEY_CTRL_L(37),
    KEY_ALT_L(64),
    KEY_UP(111),
    KEY_DOWN(116),
    KEY_LEFT(113),
    KEY_RIGHT(114);

    public final int id;

    XKeycode(int id) {
        this.id = id;
    }
}
