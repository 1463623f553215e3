// Stand-in for the X server (part of the container engine, which is not here): the sink through
// which it would hand keyboard and pointer input on to another display server, and the windows
// the session's programs map, which it reports to a listener. It draws nothing.
package com.winlator.xserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XServer {
    /** Told when a program's window appears or goes. */
    public interface WindowListener {
        void onMapWindow(Window window);

        void onUnmapWindow(Window window);
    }

    private final List<WindowListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Window> windows = new CopyOnWriteArrayList<>();

    public void addWindowListener(WindowListener listener) { listeners.add(listener); }

    public void mapWindow(Window window) {
        windows.add(window);
        for (WindowListener l : listeners) l.onMapWindow(window);
    }

    public void unmapWindow(Window window) {
        if (!windows.remove(window)) return;
        for (WindowListener l : listeners) l.onUnmapWindow(window);
    }

    private InputEventSink inputEventSink;
    // The engine's X server would hand its input to the game's windows; this one has none to give it to.
    private final InputEventSink ownInput = new InputEventSink() {
        public void pointerMove(int x, int y) {}
        public void pointerMoveDelta(int dx, int dy) {}
        public void pointerButton(Pointer.Button button, boolean pressed) {}
        public void keyPress(XKeycode xKeycode, int keysym) {}
        public void keyRelease(XKeycode xKeycode) {}
    };

    /** Hands the input this server gets to [sink] (another display server), or back to itself on null. */
    public void setInputEventSink(InputEventSink sink) { inputEventSink = sink; }

    /** Where the session's input goes. */
    public InputEventSink getInputEventSink() { return inputEventSink != null ? inputEventSink : ownInput; }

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
