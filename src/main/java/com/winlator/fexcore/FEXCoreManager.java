package com.winlator.fexcore;

import android.content.Context;

import com.winlator.xenvironment.ImageFs;

import java.io.File;

/**
 * The FEX emulator's files in the image: its per-application configs (AppConfig/<exe>.json), which
 * FEX applies on its own to the executables they name.
 */
public final class FEXCoreManager {
    private static volatile File appConfigDir;

    private FEXCoreManager() {}

    /** Finds the image the app runs containers in; the app calls this when it starts. */
    public static void init(Context context) {
        appConfigDir = new File(ImageFs.find(context).getShareDir(), "fex-emu/AppConfig");
    }

    /** The executable name FEX keeps an app config for that matches [exeName] (case aside); null when there is none. */
    public static String findAppConfigExeName(String exeName) {
        File dir = appConfigDir;
        if (dir == null || exeName == null || exeName.isEmpty()) return null;
        File[] configs = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (configs == null) return null;
        String wanted = new File(exeName.replace('\\', '/')).getName();
        for (File config : configs) {
            String name = config.getName().substring(0, config.getName().length() - ".json".length());
            if (name.equalsIgnoreCase(wanted)) return name;
        }
        return null;
    }
}
