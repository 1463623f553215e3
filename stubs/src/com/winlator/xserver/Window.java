// Stand-in for an X server window (the X server is the container engine's and is not here): the
// things the app reads of a mapped window: its class name and the process that owns it.
package com.winlator.xserver;

public class Window {
    /** The window's WM_CLASS, which Wine sets to the process's executable name. */
    public final String className;

    private final int processId;

    public Window(String className, int processId) {
        this.className = className;
        this.processId = processId;
    }

    /** The guest process that owns the window. */
    public int getProcessId() { return processId; }
}
