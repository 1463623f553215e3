// Stand-in for the container engine's X server view, the surface its renderer draws the guest's
// windows on; neither can run here. The view is plain black, and its renderer keeps what is set.
package com.winlator.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.winlator.renderer.VulkanRenderer;

public class XServerView extends View {
    private final VulkanRenderer renderer = new VulkanRenderer();

    public XServerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public VulkanRenderer getRenderer() { return renderer; }

    /** The engine's view stops and resumes drawing here; this one draws nothing. */
    public void onPause() {}

    public void onResume() {}
}
