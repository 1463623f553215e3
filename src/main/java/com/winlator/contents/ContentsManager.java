package com.winlator.contents;

import android.content.Context;

import java.io.File;

/** Installed content packages, one folder each: `filesDir/contents/<type>/<version>`. */
public class ContentsManager {
    private final Context context;

    public ContentsManager(Context context) {
        this.context = context;
    }

    public static File getContentDir(Context context) {
        return new File(context.getFilesDir(), "contents");
    }

    public static File getInstallDir(Context context, ContentProfile profile) {
        return new File(getContentDir(context), profile.type + "/" + profile.verName);
    }

    /** The installed package named `<type>-<version>`, or null when it isn't installed. */
    public ContentProfile getProfileByEntryName(String entryName) {
        int dash = entryName.indexOf('-');
        if (dash <= 0 || dash == entryName.length() - 1) return null;
        ContentProfile profile = new ContentProfile(entryName.substring(0, dash), entryName.substring(dash + 1), 0);
        return getInstallDir(context, profile).isDirectory() ? profile : null;
    }
}
