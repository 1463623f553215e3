package com.winlator.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Processes of the running game session, read from /proc. */
public final class ProcessHelper {
    private ProcessHelper() {}

    /** The command lines of running processes that belong to Wine (wine, wineserver, *.exe). */
    public static List<String> listRunningWineProcesses() {
        List<String> out = new ArrayList<>();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return out;
        for (File dir : entries) {
            if (!dir.getName().matches("\\d+")) continue;
            try {
                String raw = new String(Files.readAllBytes(new File(dir, "cmdline").toPath()), StandardCharsets.UTF_8);
                String cmdline = raw.replace('\0', ' ').trim();
                String first = raw.split("\0", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
                if (first.endsWith("wine") || first.endsWith("wine64") || first.endsWith("wineserver") || first.endsWith(".exe")) {
                    out.add(cmdline);
                }
            } catch (IOException | SecurityException e) {
                // The process ended or isn't readable; it is skipped.
            }
        }
        return out;
    }
}
