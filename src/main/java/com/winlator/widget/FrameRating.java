package com.winlator.widget;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * The frame-rate overlay of a game session: frames are counted as they are shown, and the rate over
 * the last second is written as its text. The frames counted are the ones the display server
 * reports as shown.
 */
public class FrameRating extends TextView {
    private static final long WINDOW_MS = 1000;

    private long windowStartMs;
    private int frames;
    private float fps;

    public FrameRating(Context context) {
        super(context);
    }

    /** Counts the frames the display reports from now on, starting a new window. */
    public synchronized void trackDisplayFrames() {
        windowStartMs = SystemClock.elapsedRealtime();
        frames = 0;
    }

    public synchronized void countDisplayFrame() {
        frames++;
    }

    /** Credits a frame shown at [timeMs] before it was counted; one before the window opened starts it there. */
    public synchronized void countEarlierFrame(long timeMs) {
        if (timeMs < windowStartMs) windowStartMs = timeMs;
        frames++;
    }

    /** Publishes the rate once a second has passed since the window opened, then opens the next. */
    public void update(long nowMs) {
        synchronized (this) {
            long elapsed = nowMs - windowStartMs;
            if (elapsed < WINDOW_MS) return;
            fps = frames * 1000f / elapsed;
            frames = 0;
            windowStartMs = nowMs;
        }
        post(() -> setText(String.format(Locale.US, "%.0f FPS", fps)));
    }
}
