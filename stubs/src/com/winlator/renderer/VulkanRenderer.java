// Stand-in for the container engine's Vulkan renderer, which draws the guest's windows and can't
// run here. It keeps the screen effects the player sets (colour adjustment and the shader passes)
// as the renderer would apply them to each frame, and draws nothing; its view presents a blank frame
// on each of the display's refreshes, which it reports as the engine's renderer reports its frames.
package com.winlator.renderer;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongConsumer;

public class VulkanRenderer {
    private float brightness = 0f;
    private float contrast = 0f;
    private float gamma = 1f;
    private final Set<String> effects = new TreeSet<>();
    private volatile LongConsumer frameListener;

    /** Told the time (System.nanoTime's clock) of each frame presented. */
    public void setFrameListener(LongConsumer listener) { frameListener = listener; }

    public void onFramePresented(long timestampNs) {
        LongConsumer listener = frameListener;
        if (listener != null) listener.accept(timestampNs);
    }

    /** Brightness and contrast from -100 to 100, gamma from 0.5 to 2.5 (1 leaves it as is). */
    public synchronized void setColorAdjustment(float brightness, float contrast, float gamma) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.gamma = gamma;
    }

    /** Turns one shader pass (toon, fxaa, vivid, crt, ntsc) on or off. */
    public synchronized void setEffectEnabled(String effect, boolean enabled) {
        if (enabled) effects.add(effect); else effects.remove(effect);
    }

    public synchronized void resetScreenEffects() {
        setColorAdjustment(0f, 0f, 1f);
        effects.clear();
    }

    /** Whether the frames need the compositor's pass: some effect or adjustment is on. */
    public synchronized boolean isEffectsRequireCompositor() {
        return !effects.isEmpty() || brightness != 0f || contrast != 0f || gamma != 1f;
    }
}
