// Stand-in for the Vulkan query of the device driver (a native library that isn't here): it
// reports the API version a driver without Vulkan 1.3 would.
package com.winlator.core;

public final class GPUHelper {
    private GPUHelper() {}

    public static int vkMakeVersion(int major, int minor, int patch) {
        return (major << 22) | (minor << 12) | patch;
    }

    /** The driver's Vulkan API version; 1.1 here, where there is no Vulkan driver to ask. */
    public static int vkGetApiVersionSafe() {
        return vkMakeVersion(1, 1, 0);
    }
}
