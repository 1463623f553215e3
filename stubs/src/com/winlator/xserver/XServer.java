// Stand-in for the X server (part of the container engine, which is not here): only the sink
// through which it would hand keyboard and pointer input on to another display server.
package com.winlator.xserver;

public class XServer {
    /** Receives the input the X server gets, instead of its own windows. */
    public interface InputEventSink {
        /** Absolute pointer position. */
        void pointerMove(int x, int y);

        void pointerMoveDelta(int dx, int dy);

        void pointerButton(Pointer.Button button, boolean pressed);

        void keyPress(XKeycode xKeycode, int keysym);

        void keyRelease(XKeycode xKeycode);
    }
}
