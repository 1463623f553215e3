// Stand-in for the container engine's X server view, the surface its renderer draws the guest's
// windows on; neither can run here. The view is plain black, and its renderer keeps what is set and
// presents a blank frame on each of the display's refreshes while the view shows.
package com.winlator.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.winlator.renderer.VulkanRenderer;

public class XServerView extends View {
    private final VulkanRenderer renderer = new VulkanRenderer();
    private boolean attached;
    private boolean paused;
    private long framePeriodMs = 16;
    private final Runnable presentFrame = new Runnable() {
        @Override
        public void run() {
            if (!attached || paused) return;
            renderer.onFramePresented(System.nanoTime());
            postDelayed(this, framePeriodMs);
        }
    };

    public XServerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public VulkanRenderer getRenderer() { return renderer; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (getDisplay() != null) framePeriodMs = Math.max(1, Math.round(1000 / getDisplay().getRefreshRate()));
        present();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    /** The engine's view stops and resumes drawing here. */
    public void onPause() { paused = true; }

    public void onResume() {
        paused = false;
        present();
    }

    private void present() {
        removeCallbacks(presentFrame);
        if (attached && !paused) postDelayed(presentFrame, framePeriodMs);
    }
}
