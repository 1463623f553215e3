// Stand-in for the device GPU query (the real one asks the GL/Vulkan driver for its renderer
// string). Here there is no GPU, so no renderer is reported.
package com.winlator.core;

import android.content.Context;

public final class GPUInformation {
    private GPUInformation() {}

    /** The GPU's renderer name; "" when the device reports none. */
    public static String getRenderer(Context context) {
        return "";
    }
}
