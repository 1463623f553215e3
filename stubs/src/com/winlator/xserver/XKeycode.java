// Stand-in for the X server's keycode table (the X server is the container engine's and is not
// here): a keycode is an X11 keycode number. No file of the app names a key, so none is listed.
package com.winlator.xserver;

public enum XKeycode {
    ;

    public final int id;

    XKeycode(int id) {
        this.id = id;
    }
}
