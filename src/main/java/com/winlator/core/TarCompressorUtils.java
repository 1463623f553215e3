/*
 * Reads a zstd-compressed tar file one entry at a time and recreates it under a destination folder
 * as folders, symbolic links, hard links and regular files. It returns true after the last entry
 * and false on the first IOException, and anything written before the failure is left in place.
 */
package com.winlator.core;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Unpacks the compressed tar archives that engine payloads ship as. */
public final class TarCompressorUtils {
    private TarCompressorUtils() {}

    public enum Type { ZSTD }

    /** Extracts [source] into [destination], keeping folders, modes and links; false when it can't. */
    public static boolean extract(Type type, File source, File destination) {
        try (InputStream raw = new BufferedInputStream(new FileInputStream(source));
             TarArchiveInputStream tar = new TarArchiveInputStream(new ZstdCompressorInputStream(raw))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                // Each entry name is resolved against destination just as the archive gives it.
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                if (entry.isSymbolicLink()) {
                    // createSymbolicLink fails when the path already exists, for example from an
                    // earlier extraction, so the old file goes first.
                    Files.deleteIfExists(target.toPath());
                    // The target is stored exactly as written in the archive, so a relative target
                    // resolves from the link's own folder.
                    Files.createSymbolicLink(target.toPath(), Paths.get(entry.getLinkName()));
                } else if (entry.isLink()) {
                    Files.deleteIfExists(target.toPath());
                    // A hard link names another entry in the archive, resolved under destination.
                    // That entry must come earlier in the archive, or createLink fails and the
                    // whole extract returns false.
                    Files.createLink(target.toPath(), new File(destination, entry.getLinkName()).toPath());
                } else {
                    // Only the current entry's bytes are read, because the tar stream ends at the
                    // entry boundary. REPLACE_EXISTING overwrites files left by an earlier run.
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Owner execute bit, so the payload's programs can run.
                    if ((entry.getMode() & 0100) != 0) target.setExecutable(true, false);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
