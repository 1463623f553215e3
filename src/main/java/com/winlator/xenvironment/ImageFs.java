package com.winlator.xenvironment;

import android.content.Context;

import java.io.File;

/**
 * The Linux root the containers run in (`filesDir/imagefs`). Containers live under `home/`; the
 * one in use is linked as `home/xuser`, so its Wine prefix is `home/xuser/.wine`.
 */
public class ImageFs {
    private final File rootDir;

    private ImageFs(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ImageFs find(Context context) {
        return new ImageFs(new File(context.getFilesDir(), "imagefs"));
    }

    public File getRootDir() { return rootDir; }

    /** The folder the containers are kept in. */
    public File getHomeDir() { return new File(rootDir, "home"); }

    public File getShareDir() { return new File(rootDir, "usr/share"); }

    /** The Wine prefix of the container in use. */
    public String getWineprefix() { return new File(rootDir, "home/xuser/.wine").getPath(); }

    public File getTmpDir() { return new File(rootDir, "tmp"); }
}
