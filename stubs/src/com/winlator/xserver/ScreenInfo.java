// Stand-in for the X server's screen description (the X server is the container engine's and is
// not here): the screen size in pixels.
package com.winlator.xserver;

public class ScreenInfo {
    public final int width;
    public final int height;

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
