// Stand-in for an X server window (the X server is the container engine's and is not here): the
// one thing the app reads of a mapped window, its class name.
package com.winlator.xserver;

public class Window {
    /** The window's WM_CLASS, which Wine sets to the process's executable name. */
    public final String className;

    public Window(String className) {
        this.className = className;
    }
}
