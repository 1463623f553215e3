package com.winlator.core;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** File helpers the container code shares. */
public final class FileUtils {
    private FileUtils() {}

    /** Writes [text] as UTF-8, creating parent folders; false when it can't. */
    public static boolean writeString(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A UTF-8 asset of the app, or null when it can't be read. */
    public static String readString(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    /** Makes [link] a symbolic link to [target], replacing a link already there. */
    public static void symlink(File target, File link) {
        try {
            if (Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS) && isSymlink(link)) link.delete();
            Files.createSymbolicLink(link.toPath(), target.toPath());
        } catch (IOException | UnsupportedOperationException e) {
            // The link stays missing; callers check isSymlink afterwards.
        }
    }

    public static void chmod(File file, int mode) {
        try {
            Os.chmod(file.getAbsolutePath(), mode);
        } catch (Exception e) {
            // Not every file system keeps modes; the file stays as it is.
        }
    }
}
