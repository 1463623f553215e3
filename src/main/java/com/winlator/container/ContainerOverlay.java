package com.winlator.container;

import java.io.File;
import java.io.IOException;

/** Host paths as the container's file system overlay resolves them. */
public final class ContainerOverlay {
    private ContainerOverlay() {}

    /** [file] with links and relative parts resolved; the absolute path where that fails. */
    public static String canonicalHostPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
