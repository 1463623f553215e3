package com.winlator.core;

/** Small helpers shared by the session's settings. */
public final class AppUtils {
    private AppUtils() {}

    /** "1280x720" as {1280, 720}; null when it is not two positive sizes joined by an "x". */
    public static int[] parseScreenSize(String value) {
        if (value == null) return null;
        String[] parts = value.trim().toLowerCase(java.util.Locale.ROOT).split("x");
        if (parts.length != 2) return null;
        try {
            int width = Integer.parseInt(parts[0].trim());
            int height = Integer.parseInt(parts[1].trim());
            return width > 0 && height > 0 ? new int[]{width, height} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
