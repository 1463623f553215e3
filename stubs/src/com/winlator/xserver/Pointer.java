// Stand-in for the X server's pointer (the X server is the container engine's and is not here):
// the buttons a pointer event names.
package com.winlator.xserver;

public final class Pointer {
    public enum Button {
        BUTTON_LEFT, BUTTON_MIDDLE, BUTTON_RIGHT, BUTTON_SCROLL_UP, BUTTON_SCROLL_DOWN,
        BUTTON_SCROLL_CLICK_LEFT, BUTTON_SCROLL_CLICK_RIGHT
    }

    private Pointer() {}
}
